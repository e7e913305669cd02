/*
 * Builds red, green and blue lookup maps from four-point spline curves with ends at 0 and 255,
 * uses buildIdentityEqualizationMap for alpha, and applies them through
 * BitmapTools.applyEqualization.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class YellowFilter extends Filter{


	@Override
	public Bitmap apply(Bitmap src){
		// Values above 127 need a (byte) cast because Java bytes are signed, so 255 is stored as
		// -1.
		byte[] red_in = { 0,104,(byte)203,(byte)255 };
		byte[] red_out = { 0,(byte)147,(byte)241,(byte)255 };
		byte[] red_map = BitmapTools.buildEqualizationMapFromCubicSpline(red_in,red_out);
						
		byte[] green_in = { 0,83,(byte)190,(byte)255 };
		byte[] green_out = { 0,114,(byte)221,(byte)255 };
		byte[] green_map = BitmapTools.buildEqualizationMapFromCubicSpline(green_in,green_out);
		
		byte[] blue_in = { 0,97,(byte)192,(byte)255 };
		byte[] blue_out = { 0,50,(byte)145,(byte)255 };
		byte[] blue_map = BitmapTools.buildEqualizationMapFromCubicSpline(blue_in,blue_out);
				
		byte[] alpha_map = BitmapTools.buildIdentityEqualizationMap();
		
		return BitmapTools.applyEqualization(src,red_map,green_map,blue_map,alpha_map);
	}
	
	
	
}
