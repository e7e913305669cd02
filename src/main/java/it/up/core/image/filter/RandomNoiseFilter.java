/*
 * Stores a maximum magnitude at construction and passes it to BitmapTools.applyRandomNoise on each
 * apply.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class RandomNoiseFilter extends Filter{
	/**
	 * The default of 1 is always replaced by the constructor argument.
	 */
	private int m_iMaxMagnitude = 1;
	
	
	public RandomNoiseFilter(int iMaxMagnitude){
		m_iMaxMagnitude = iMaxMagnitude;
	}
	
	
	@Override
	public Bitmap apply(Bitmap src){
		return BitmapTools.applyRandomNoise(src,m_iMaxMagnitude);
	}
}
