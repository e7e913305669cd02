/*
 * Builds a spline map for blue only, takes red, green and alpha from buildIdentityEqualizationMap,
 * and passes all four to BitmapTools.applyEqualization.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class RedGreenFilter extends Filter{

	
	
	@Override
	public Bitmap apply(Bitmap src){
		byte[] red_map = BitmapTools.buildIdentityEqualizationMap();
	
		byte[] green_map = BitmapTools.buildIdentityEqualizationMap();
		
		// All maps are rebuilt on every apply call, since nothing is cached between calls.
		byte[] blue_in = { 0,120,(byte)211,(byte)255 };
		byte[] blue_out = { 0,30,120,(byte)255 };
		byte[] blue_map = BitmapTools.buildEqualizationMapFromCubicSpline(blue_in,blue_out);
				
		byte[] alpha_map = BitmapTools.buildIdentityEqualizationMap();
		
		return BitmapTools.applyEqualization(src,red_map,green_map,blue_map,alpha_map);
	}

}
