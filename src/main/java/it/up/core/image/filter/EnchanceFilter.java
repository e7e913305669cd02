/*
 * Builds red, green and blue lookup maps from four-point spline curves whose ends sit at 0 and
 * 255, uses buildIdentityEqualizationMap for alpha, and applies all four through
 * BitmapTools.applyEqualization.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class EnchanceFilter extends Filter{
	
	
	@Override
	public Bitmap apply(Bitmap src){
		// Values above 127 need a (byte) cast because Java bytes are signed, so 255 is stored as
		// -1.
		byte[] red_in = { 0,62,(byte)185,(byte)255 };
		byte[] red_out = { 0,39,(byte)220,(byte)255 };
		byte[] red_map = BitmapTools.buildEqualizationMapFromCubicSpline(red_in,red_out);
		
		byte[] green_in = { 0,59,(byte)188,(byte)255 };
		byte[] green_out = { 0,53,(byte)223,(byte)255 };
		byte[] green_map = BitmapTools.buildEqualizationMapFromCubicSpline(green_in,green_out);
		
		byte[] blue_in = { 0,62,(byte)206,(byte)255 };
		byte[] blue_out = { 0,93,(byte)181,(byte)255 };
		byte[] blue_map = BitmapTools.buildEqualizationMapFromCubicSpline(blue_in,blue_out);
				
		byte[] alpha_map = BitmapTools.buildIdentityEqualizationMap();
		
		return BitmapTools.applyEqualization(src,red_map,green_map,blue_map,alpha_map);
	}

}
