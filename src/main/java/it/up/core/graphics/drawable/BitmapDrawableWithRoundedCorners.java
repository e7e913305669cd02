/*
 * Draws the bitmap clipped to a rounded rectangle that covers the whole canvas rather than the
 * drawable's bounds, with the constructor's radii array passed straight to Path.addRoundRect,
 * which reads it as x/y radius pairs for the four corners.
 */
package it.up.core.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class BitmapDrawableWithRoundedCorners extends BitmapDrawable
{
	private float[]	m_aRadii;

	public BitmapDrawableWithRoundedCorners(Resources res, Bitmap bitmap, float[] aRadii)
	{
		super(res, bitmap);
		m_aRadii = aRadii;
	}

	@Override
	public void draw(Canvas canvas)
	{
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		Path path = new Path();

		RectF oRect = new RectF(0, 0, w, h);
		path.addRoundRect(oRect, m_aRadii, Path.Direction.CW);
		try
		{
			// Saving before the clip lets restore drop it, so later drawing on this canvas is not
			// clipped.
			canvas.save();
			canvas.clipPath(path);
			super.draw(canvas);
			canvas.restore();
		}
		catch (UnsupportedOperationException e)
		{
			canvas.restore();
			// Fall back to drawing without clipping
			super.draw(canvas);
		}
	}
}
