/*
 * Builds red, green and blue lookup maps from four-point spline curves with ends at 0 and 255,
 * uses buildIdentityEqualizationMap for alpha, and applies them through
 * BitmapTools.applyEqualization.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class VioletGreenFilter extends Filter{
	
	
	@Override
	public Bitmap apply(Bitmap src){
		byte[] red_in = { 0,61,(byte)177,(byte)255 };
		byte[] red_out = { 0,120,(byte)144,(byte)255 };
		byte[] red_map = BitmapTools.buildEqualizationMapFromCubicSpline(red_in,red_out);
		
		byte[] green_in = { 0,107,(byte)199,(byte)255 };
		byte[] green_out = { 0,57,(byte)221,(byte)255 };
		byte[] green_map = BitmapTools.buildEqualizationMapFromCubicSpline(green_in,green_out);
		
		// Blue uses exactly the same control points as red, so both channels are built from
		// identical curves.
		byte[] blue_in = { 0,61,(byte)177,(byte)255 };
		byte[] blue_out = { 0,120,(byte)144,(byte)255 };
		byte[] blue_map = BitmapTools.buildEqualizationMapFromCubicSpline(blue_in,blue_out);
				
		byte[] alpha_map = BitmapTools.buildIdentityEqualizationMap();
		
		return BitmapTools.applyEqualization(src,red_map,green_map,blue_map,alpha_map);
	}

}
