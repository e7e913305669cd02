package it.up.core.image.filter;

import android.graphics.Bitmap;

/**
 * Base type for every filter: apply returns a result bitmap, which may be the input object itself.
 */
public abstract class Filter{
	
	public abstract Bitmap apply(Bitmap src);
	
}
