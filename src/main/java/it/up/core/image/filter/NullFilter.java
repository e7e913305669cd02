/*
 * Returns the input bitmap itself, which CompositeFilter detects by identity and does not recycle.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

public class NullFilter extends Filter{

	@Override
	public Bitmap apply(Bitmap src){
		return src;
	}
}
