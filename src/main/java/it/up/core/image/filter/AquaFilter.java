/*
 * Recolors a bitmap by building per-channel lookup maps from spline control points and passing
 * them to BitmapTools.applyEqualization, with green and alpha taken from
 * buildIdentityEqualizationMap.
 */
package it.up.core.image.filter;

import android.graphics.Bitmap;

import it.up.core.image.BitmapTools;

public class AquaFilter extends Filter{
	
	
	@Override
	public Bitmap apply(Bitmap src){
		// Red uses three control points and blue uses five, and each in array is as long as its
		// out array; -1 has the same bits as (byte)255.
		byte[] red_in = { 0,(byte)165,-1 };
		byte[] red_out = { 0,113,-1 };
		byte[] red_map = BitmapTools.buildEqualizationMapFromCubicSpline(red_in,red_out);
		
		byte[] green_map = BitmapTools.buildIdentityEqualizationMap();
		
		byte[] blue_in = { 0,70,(byte)140,(byte)188,-1 };
		byte[] blue_out = { 0,106,(byte)190,(byte)228,-1 };
		byte[] blue_map = BitmapTools.buildEqualizationMapFromCubicSpline(blue_in,blue_out);
		
		byte[] alpha_map = BitmapTools.buildIdentityEqualizationMap();
		
		return BitmapTools.applyEqualization(src,red_map,green_map,blue_map,alpha_map);
	}

}
