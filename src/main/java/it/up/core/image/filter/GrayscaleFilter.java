/*
 * Stores a BitmapTools.GrayscaleMode at construction and passes it with the bitmap to
 * BitmapTools.applyGrayscale.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class GrayscaleFilter extends Filter{
	private BitmapTools.GrayscaleMode m_eMode;
	
	
	public GrayscaleFilter(BitmapTools.GrayscaleMode eMode){
		m_eMode = eMode;
	}
	
	@Override
	public Bitmap apply(Bitmap src){
		return BitmapTools.applyGrayscale(src,m_eMode);
	}

}
