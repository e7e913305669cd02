/*
 * Delegates every apply call to BitmapTools.applyInvert and holds no state.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class InvertFilter extends Filter{
	

	
	@Override
	public Bitmap apply(Bitmap src){
		return BitmapTools.applyInvert(src);
	}
}
