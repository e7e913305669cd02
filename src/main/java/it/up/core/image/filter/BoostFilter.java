/*
 * Holds four per-channel factors fixed at construction and hands them, with the bitmap, to
 * BitmapTools.applyBoost on every apply call.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class BoostFilter extends Filter{
	/**
	 * These defaults of 1.0 are always overwritten, because the only constructor sets all four
	 * factors.
	 */
	private double m_dRedFactor = 1.0;
	private double m_dGreenFactor = 1.0;
	private double m_dBlueFactor = 1.0;
	private double m_dAlphaFactor = 1.0;
	
	
	public BoostFilter(double dRedFactor,double dGreenFactor,double dBlueFactor,double dAlphaFactor){
		m_dRedFactor = dRedFactor;
		m_dGreenFactor = dGreenFactor;
		m_dBlueFactor = dBlueFactor;
		m_dAlphaFactor = dAlphaFactor;
	}
	
	
	
	@Override
	public Bitmap apply(Bitmap src){
		return BitmapTools.applyBoost(src,m_dRedFactor,m_dGreenFactor,m_dBlueFactor,m_dAlphaFactor);
	}

}
