package it.up.core.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import it.up.core.ui.utils.Display;
import it.up.core.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A collection of static utility methods for image manipulation
 *
 */
public class BitmapUtils
{

	/**
	 * Enum ScaleMode
	 */
	public enum ScaleMode
	{
		/**
		 * Don't scale, keep image size
		 */
		DontScale,
		/**
		 * Force output size to desired values
		 */
		ScaleXY,
		/**
		 * Scale image only if exceeds desired size
		 */
		ScaleIfLarger,
		/**
		 * Scale image only if is smaller than desired size
		 */
		ScaleIfSmaller,
		/**
		 * Fit inside the desired rectangle
		 */
		FitInsideRect,
		/**
		 * Fit inside the desired rectangle but only if original is larger than desired size
		 */
		FitInsideRectIfLarger,
		/**
		 * Fit inside the desired rectangle but only if original is smaller than desired size
		 */
		FitInsideRectIfSmaller,
		/**
		 * Scale to completely cover desired rectangle
		 */
		FitToCoverRect,
		/**
		 * Scale to completely cover desired rectangle but only if original is larger than desired size
		 */
		FitToCoverRectIfLarger,
		/**
		 * Scale to completely cover desired rectangle but only if original is smaller than desired size
		 */
		FitToCoverRectIfSmaller,
		/**
		 * Desired width is exactly (but maintaining aspect ratio)
		 */
		ExactWidth,
		/**
		 * Desired width is exactly (but maintaining aspect ratio) but only if is larger than original width
		 */
		ExactWidthIfLarger,
		/**
		 * Desired width is exactly (but maintaining aspect ratio) but only if is smaller than original width
		 */
		ExactWidthIfSmaller,
		/**
		 * Desired height is exactly (but maintaining aspect ratio)
		 */
		ExactHeight,
		/**
		 * Desired height is exactly (but maintaining aspect ratio) but only if is larger than original height
		 */
		ExactHeightIfLarger,
		/**
		 * Desired height is exactly (but maintaining aspect ratio) but only if is smaller than original height
		 */
		ExactHeightIfSmaller,
	};

	/**
	 * Extracts a sub image from a given bitmap
	 *
	 * @param src
	 *            source image
	 * @param iX
	 *            left edge coordinate
	 * @param iY
	 *            top edge coordinate
	 * @param iWidth
	 *            sub image width
	 * @param iHeight
	 *            sub image height
	 *
	 * @return sub-image bitmap or null in case of error
	 */
	public static Bitmap extractSubImage(Bitmap src, int iX, int iY, int iWidth, int iHeight)
	{
		if (src == null)
			return null;
		Bitmap dst = null;
		try
		{
			// An OutOfMemoryError leaves dst null and triggers the single retry below. Other
			// exceptions, such as a rectangle outside the source, return null without retrying.
			dst = Bitmap.createBitmap(src, iX, iY, iWidth, iHeight);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			// all other execptions are irrecoveable
			e.printStackTrace();
			return null;
		}
		if (dst == null)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			System.gc();

			try
			{
				dst = Bitmap.createBitmap(src, iX, iY, iWidth, iHeight);
			}
			catch (OutOfMemoryError e)
			{
				// last attempt failed, can't do anything
				e.printStackTrace();
			}
			catch (Exception e)
			{
				// all other execptions are irrecoveable
				e.printStackTrace();
			}
		}
		return dst;
	}

	/**
	 * Scales a given bitmap to a desired size
	 *
	 * @param src
	 *            source bitmap
	 * @param iWidth
	 *            desired width
	 * @param iHeight
	 *            desired height
	 *
	 * @return a scaled bitmap
	 */
	public static Bitmap scale(Bitmap src, int iWidth, int iHeight)
	{
		if (src == null)
			return null;
		Bitmap dst = null;
		try
		{
			// An OutOfMemoryError leaves dst null so one retry follows after System.gc(). Other
			// exceptions return null.
			dst = Bitmap.createScaledBitmap(src, iWidth, iHeight, true);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			// all other execptions are irrecoveable
			e.printStackTrace();
			return null;
		}
		if (dst == null)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			System.gc();

			try
			{
				dst = Bitmap.createScaledBitmap(src, iWidth, iHeight, true);
			}
			catch (OutOfMemoryError e)
			{
				// last attempt failed, can't do anything
				e.printStackTrace();
				return null;
			}
			catch (Exception e)
			{
				// all other execptions are irrecoveable
				e.printStackTrace();
				return null;
			}
		}
		return dst;
	}

	/**
	 * Scale a given bitmap
	 *
	 * @param src
	 *            source bitmap
	 * @param iWidth
	 *            desired width
	 * @param iHeight
	 *            desired height
	 * @param eScaleMode
	 *            scaling method to apply
	 * @return a scaled bitmap
	 */
	public static Bitmap scale(Bitmap src, int iWidth, int iHeight, ScaleMode eScaleMode)
	{
		if (src == null)
			return null;
		int ow = src.getWidth();
		int oh = src.getHeight();
		// Zero-sized sources are returned unchanged. This also keeps the aspect-ratio divisions by
		// ow and oh below from dividing by zero.
		if ((oh < 1) || (ow < 1))
			return src;

		// Now compute scale factors
		double rw = 1.0;
		double rh = 1.0;
		int w = ow;
		int h = oh;
		switch (eScaleMode)
		{
		case DontScale:
			// nothing to do: w and h already hold the original size
			break;
		case ScaleXY:
			w = iWidth;
			h = iHeight;
			break;
		case ScaleIfLarger:
			// A single oversized dimension is enough to force both sides to the exact target size,
			// and aspect ratio is not preserved.
			if ((ow > iWidth) || (oh > iHeight))
			{
				w = iWidth;
				h = iHeight;
			}
			break;
		case ScaleIfSmaller:
			if ((ow < iWidth) || (oh < iHeight))
			{
				w = iWidth;
				h = iHeight;
			}
			break;
		case FitInsideRect:
			// Fit-inside scales by the larger of the two ratios so both sides end within the
			// rectangle. Example: 1000x500 into 400x400 gives rw 2.5 and rh 1.25, so w = 400 and h
			// = 500*400/1000 = 200. Integer division truncates the derived side.
			rw = (double) ow / (double) iWidth;
			rh = (double) oh / (double) iHeight;
			if (rw > rh)
			{
				// Must resize basing on width
				w = iWidth;
				h = (oh * iWidth) / ow;
			}
			else
			{
				// Must resize basing on height
				h = iHeight;
				w = (ow * iHeight) / oh;
			}
			break;
		case FitInsideRectIfLarger:
			if ((ow > iWidth) || (oh > iHeight))
			{
				rw = (double) ow / (double) iWidth;
				rh = (double) oh / (double) iHeight;
				if (rw > rh)
				{
					// Must resize basing on width
					w = iWidth;
					h = (oh * iWidth) / ow;
				}
				else
				{
					// Must resize basing on height
					h = iHeight;
					w = (ow * iHeight) / oh;
				}
			}
			break;
		case FitInsideRectIfSmaller:
			if ((ow < iWidth) || (oh < iHeight))
			{
				rw = (double) ow / (double) iWidth;
				rh = (double) oh / (double) iHeight;
				if (rw > rh)
				{
					// Must resize basing on width
					w = iWidth;
					h = (oh * iWidth) / ow;
				}
				else
				{
					// Must resize basing on height
					h = iHeight;
					w = (ow * iHeight) / oh;
				}
			}
			break;
		case FitToCoverRect:
			// Cover scales by the smaller ratio so both sides reach at least the rectangle.
			// Example: 1000x500 into 400x400 gives h = 400 and w = 1000*400/500 = 800.
			rw = (double) ow / (double) iWidth;
			rh = (double) oh / (double) iHeight;
			if (rw < rh)
			{
				// Must resize basing on width
				w = iWidth;
				h = (oh * iWidth) / ow;
			}
			else
			{
				// Must resize basing on height
				h = iHeight;
				w = (ow * iHeight) / oh;
			}
			break;
		case FitToCoverRectIfLarger:
			if ((ow > iWidth) || (oh > iHeight))
			{
				rw = (double) ow / (double) iWidth;
				rh = (double) oh / (double) iHeight;
				if (rw < rh)
				{
					// Must resize basing on width
					w = iWidth;
					h = (oh * iWidth) / ow;
				}
				else
				{
					// Must resize basing on height
					h = iHeight;
					w = (ow * iHeight) / oh;
				}
			}
			break;
		case FitToCoverRectIfSmaller:
			if ((ow < iWidth) || (oh < iHeight))
			{
				rw = (double) ow / (double) iWidth;
				rh = (double) oh / (double) iHeight;
				if (rw < rh)
				{
					// Must resize basing on width
					w = iWidth;
					h = (oh * iWidth) / ow;
				}
				else
				{
					// Must resize basing on height
					h = iHeight;
					w = (ow * iHeight) / oh;
				}
			}
			break;
		case ExactWidth:
			w = iWidth;
			h = (oh * iWidth) / ow;
			break;
		case ExactWidthIfLarger:
			if (ow > iWidth)
			{
				w = iWidth;
				h = (oh * iWidth) / ow;
			}
			break;
		case ExactWidthIfSmaller:
			if (ow < iWidth)
			{
				w = iWidth;
				h = (oh * iWidth) / ow;
			}
			break;
		case ExactHeight:
			h = iHeight;
			w = (ow * iHeight) / oh;
			break;
		case ExactHeightIfLarger:
			if (oh > iHeight)
			{
				h = iHeight;
				w = (ow * iHeight) / oh;
			}
			break;
		case ExactHeightIfSmaller:
			if (oh < iHeight)
			{
				h = iHeight;
				w = (ow * iHeight) / oh;
			}
			break;
		}

		// When the computed size equals the original, the same src instance is returned. Callers
		// must not treat the result as an independent copy, for example before recycling src.
		if ((w != ow) || (h != oh))
		{
			Bitmap dst = null;
			try
			{
				// An OutOfMemoryError falls through to one retry after a garbage collection. Any
				// other exception returns null at once.
				dst = Bitmap.createScaledBitmap(src, w, h, true);
			}
			catch (OutOfMemoryError e)
			{
				// If we didn't get the bitmap, try to collect garbage and retry. This
				// avoids running into OutOfMemoryError if there's still some recoverable
				// space.
				e.printStackTrace();
				dst = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}

			if (dst != null)
				return dst;

			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			System.gc();

			try
			{
				dst = Bitmap.createScaledBitmap(src, w, h, true);
				return dst;
			}
			catch (OutOfMemoryError e)
			{
				// If we still don't have the bitmap, return nothing
				e.printStackTrace();
				return null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			return src;
		}
	}

	/**
	 * Creates a new bitmap by overlaying another one over an existing bitmap.
	 *
	 * @param oBackground
	 * @param oOverlay
	 * @param iDstX
	 * @param iDstY
	 * @param iDstWidth
	 * @param iDstHeight
	 * @return
	 */
	public static Bitmap overlay(Bitmap oBackground, Bitmap oOverlay, int iDstX, int iDstY, int iDstWidth,
			int iDstHeight)
	{
		if (oBackground == null)
			return null;
		if (oOverlay == null)
			return oBackground;
		Bitmap d = null;
		try
		{
			// The background is copied into a mutable ARGB_8888 bitmap because a Canvas can only
			// draw into a mutable bitmap. The caller's background is left untouched.
			d = oBackground.copy(Bitmap.Config.ARGB_8888, true);
		}
		catch (OutOfMemoryError e)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			e.printStackTrace();
			d = null;
		}
		catch (Exception e)
		{
			// All other execptions are irrecoverable
			e.printStackTrace();
			return null;
		}
		if (d == null)
		{
			System.gc();

			try
			{
				d = oBackground.copy(Bitmap.Config.ARGB_8888, true);
			}
			catch (OutOfMemoryError e)
			{
				return null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The copy may still have failed
			if (d == null)
				return null;
		}

		Canvas c = new Canvas();
		c.setBitmap(d);
		Paint p = null;
		if (oOverlay != null)
		{
			p = new Paint();
			// The null source rectangle draws the whole overlay, stretched to iDstWidth x
			// iDstHeight at (iDstX, iDstY).
			c.drawBitmap(oOverlay, null, new Rect(iDstX, iDstY, iDstX + iDstWidth, iDstY + iDstHeight), p);
		}
		return d;
	}

	/**
	 * Loads a Bitmap from an InputStream
	 *
	 * @param oStream
	 *            stream to load (does NOT close the stream)
	 * @param opt
	 *            loading options or null
	 * @return loaded Bitmap or null in case of errors
	 */
	public static Bitmap load(InputStream oStream, BitmapFactory.Options opt)
	{
		if (oStream == null)
			return null;
		Bitmap bitmap = null;
		try
		{
			// A null result, either from an OutOfMemoryError or because the decoder could not
			// produce a bitmap, leads to one retry after System.gc().
			bitmap = BitmapFactory.decodeStream(oStream, null, opt);
		}
		catch (OutOfMemoryError e)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			e.printStackTrace();
			bitmap = null;
		}
		catch (Exception e)
		{
			// All other execptions are irrecoverable
			e.printStackTrace();
			return null;
		}
		if (bitmap == null)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			System.gc();

			try
			{
				bitmap = BitmapFactory.decodeStream(oStream, null, opt);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Loads a Bitmap from an InputStream
	 *
	 * @param oStream
	 *            stream to load (does NOT close the stream)
	 * @return loaded Bitmap or null in case of errors
	 */
	public static Bitmap load(InputStream oStream)
	{
		// Passing null options decodes at full size with default settings.
		return load(oStream, null);
	}

	/**
	 * Loads a Bitmap from a file
	 *
	 * @param szPath
	 *            image path
	 * @param opt
	 *            loading options or null
	 * @return loaded Bitmap or null in case of errors
	 */
	public static Bitmap load(String szPath, BitmapFactory.Options opt)
	{
		Bitmap bitmap = null;
		try
		{
			// Both a failed decode and an OutOfMemoryError lead to one retry after a garbage
			// collection. Other exceptions return null immediately.
			bitmap = BitmapFactory.decodeFile(szPath, opt);
		}
		catch (OutOfMemoryError e)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			e.printStackTrace();
			bitmap = null;
		}
		catch (Exception e)
		{
			// All other execptions are irrecoverable
			e.printStackTrace();
			return null;
		}
		if (bitmap == null)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			System.gc();
			try
			{
				bitmap = BitmapFactory.decodeFile(szPath, opt);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Loads a Bitmap from a file
	 *
	 * @param szPath
	 *            image path
	 * @return loaded Bitmap or null in case of errors
	 */
	public static Bitmap load(String szPath)
	{
		return load(szPath, null);
	}

	/**
	 * Loads a Bitmap from resources
	 *
	 * @param res
	 *            resources object
	 * @param iResourceId
	 *            resource id
	 * @param opt
	 *            loading options or null
	 * @return loaded Bitmap or null in case of errors
	 */
	public static Bitmap load(Resources res, int iResourceId, BitmapFactory.Options opt)
	{
		Bitmap bitmap = null;
		try
		{
			// The failure handling matches the file loader: one retry after System.gc() on a null
			// result or OutOfMemoryError.
			bitmap = BitmapFactory.decodeResource(res, iResourceId, opt);
		}
		catch (OutOfMemoryError e)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			e.printStackTrace();
			bitmap = null;
		}
		catch (Exception e)
		{
			// All other execptions are irrecoverable
			e.printStackTrace();
			return null;
		}
		if (bitmap == null)
		{
			// If we didn't get the bitmap, try to collect garbage and retry. This
			// avoids running into OutOfMemoryError if there's still some recoverable
			// space.
			System.gc();
			try
			{
				bitmap = BitmapFactory.decodeResource(res, iResourceId, opt);
			}
			catch (OutOfMemoryError e)
			{
				// We could not load the image: returns null
				e.printStackTrace();
				bitmap = null;
			}
			catch (Exception e)
			{
				// We could not load the image: returns null
				e.printStackTrace();
				bitmap = null;
			}
		}
		return bitmap;
	}

	/**
	 * Loads a Bitmap from resources
	 *
	 * @param res
	 *            resources object
	 * @param iResourceId
	 *            resource id
	 * @return loaded Bitmap or null in case of errors
	 */
	public static Bitmap load(Resources res, int iResourceId)
	{
		return load(res, iResourceId, null);
	}

	/**
	 * Decimation shift computation process
	 *
	 * @param iActualWidth
	 *            actual image width
	 * @param iActualHeight
	 *            actual image height
	 * @param iPreferredWidth
	 *            preferred width
	 * @param iPreferredHeight
	 *            preferred height
	 *
	 * @return recommneded shift
	 *
	 */
	private static int computeBestDecimationShift(int iActualWidth, int iActualHeight, int iPreferredWidth,
			int iPreferredHeight)
	{
		// Returns 0 when either dimension is already at or below the preferred one, so decimation
		// never starts from an image that is already small enough in one direction.
		if ((iActualWidth <= iPreferredWidth) || (iActualHeight <= iPreferredHeight))
			// No shift
			return 0;

		int iBestShift = 0;
		int iBestDiff = iActualWidth - iPreferredWidth + iActualHeight - iPreferredHeight;
		// Each shift halves both sides. A shift is accepted only while both halved sides stay
		// strictly above the preferred size, and the summed difference keeps shrinking as the
		// shift grows. The result is therefore the largest such shift, capped at 9. Example:
		// 4000x3000 with preferred 600x600 gives shift 1 = 2000x1500 (diff 2300) and shift 2 =
		// 1000x750 (diff 550). Shift 3 = 500x375 stops the loop, so 2 is returned.
		for (int iShift = 1; iShift < 10; iShift++)
		{
			int iWidth = iActualWidth >> iShift;
			int iHeight = iActualHeight >> iShift;

			// Stop if image becomes too small
			if ((iWidth <= iPreferredWidth) || (iHeight <= iPreferredHeight))
				// no more shift
				break;

			// Compute the difference to the desired image size
			int iWDiff = iWidth - iPreferredWidth;
			int iHDiff = iHeight - iPreferredHeight;
			int iDiff = iWDiff + iHDiff;
			if (iDiff < iBestDiff)
			{
				// We are closer than previous
				iBestShift = iShift;
				iBestDiff = iDiff;
			}
		}
		return iBestShift;
	}

	/**
	 * Loads an image from a file using a preferred size for speed optimization
	 *
	 * @param szPath
	 *            file path
	 * @param iPreferredWidth
	 *            for speed optimization only
	 * @param iPreferredHeight
	 *            for speed optimization only
	 * @return
	 */
	public static Bitmap loadWithPreferredSize(String szPath, int iPreferredWidth, int iPreferredHeight)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read into outWidth/outHeight and no pixels
		// are allocated. BitmapFactory leaves them at -1 when the header cannot be decoded.
		BitmapFactory.decodeFile(szPath, opt);
		int iImageWidth = opt.outWidth;
		int iImageHeight = opt.outHeight;
		// An unreadable header falls back to a plain full-size load rather than returning null
		// here.
		if ((iImageWidth < 0) || (iImageHeight < 0))
			return load(szPath);

		int iBestShift = computeBestDecimationShift(iImageWidth, iImageHeight, iPreferredWidth, iPreferredHeight);
		if (iBestShift == 0)
			return load(szPath);

		opt.inJustDecodeBounds = false;
		// The shift becomes a power-of-two sample size, so shift 2 decodes at about a quarter of
		// each side. It reuses the options object that the bounds pass already filled.
		opt.inSampleSize = 1 << iBestShift;
		bitmap = load(szPath, opt);
		return bitmap;
	}

	/**
	 * Loads an image from a stream using a preferred size for speed optimization
	 *
	 * @param oStream
	 *            image stream
	 * @param iPreferredWidth
	 *            for speed optimization only
	 * @param iPreferredHeight
	 *            for speed optimization only
	 * @return
	 */
	public static Bitmap loadWithPreferredSize(InputStream oStream, int iPreferredWidth, int iPreferredHeight)
	{
		Bitmap bitmap = null;

		if (oStream == null)
			return bitmap;

		// If stream does not support mark and reset we cannot perform optimized loading
		if (!oStream.markSupported())
			return load(oStream);

		// The bounds pass consumes the stream, so it is marked here and reset afterwards before
		// the real decode.
		oStream.mark(Integer.MAX_VALUE);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(oStream, null, opt);
		int iImageWidth = opt.outWidth;
		int iImageHeight = opt.outHeight;

		try
		{
			// If the stream cannot be rewound, the method gives up and returns null instead of
			// decoding from the wrong position.
			oStream.reset();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return bitmap;
		}

		if ((iImageWidth < 0) || (iImageHeight < 0))
			return load(oStream);

		// If the shift is zero we can't do better that a normal load:
		int iBestShift = computeBestDecimationShift(iImageWidth, iImageHeight, iPreferredWidth, iPreferredHeight);
		if (iBestShift == 0)
			return load(oStream);

		// Shift greater than 0: optimized load
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 1 << iBestShift;
		bitmap = load(oStream, opt);
		return bitmap;
	}

	/**
	 * Loads an image from resource using a preferred size for speed optimization
	 *
	 * @param res
	 *            resource object
	 * @param iResourceId
	 *            resourece id
	 * @param iPreferredWidth
	 *            for speed optimization only
	 * @param iPreferredHeight
	 *            for speed optimization only
	 * @return
	 */
	public static Bitmap loadWithPreferredSize(Resources res, int iResourceId, int iPreferredWidth,
			int iPreferredHeight)
	{
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, iResourceId, opt);
		int iImageWidth = opt.outWidth;
		int iImageHeight = opt.outHeight;
		if ((iImageWidth < 0) || (iImageHeight < 0))
			return load(res, iResourceId);

		int iBestShift = computeBestDecimationShift(iImageWidth, iImageHeight, iPreferredWidth, iPreferredHeight);
		if (iBestShift == 0)
			return load(res, iResourceId);

		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 1 << iBestShift;
		bitmap = load(res, iResourceId, opt);
		return bitmap;
	}

	/**
	 * Evaluates the preferred bitmap size for a given Display
	 *
	 * @param dpy
	 *            Display
	 * @return preferred size as a number of pixels
	 */
	public static int preferredBitmapSizeForDisplay(Display dpy)
	{
		// We use as reference the display size, these constants are used to keep
		// a good quality while sacrificing some memory/processing
		int iDisplayMinSize = dpy.minimumDimensionFractionToPixels(1.0f);
		int iPreferredSize = 600;
		// The thresholds map the smaller display dimension to a square size bucket. Example: 720
		// yields 800, and 1080 yields 1200. Anything from 1400 up yields 1600.
		if (iDisplayMinSize < 700)
			iPreferredSize = 600;
		else if (iDisplayMinSize < 900)
			iPreferredSize = 800;
		else if (iDisplayMinSize < 1400)
			iPreferredSize = 1200;
		else
			iPreferredSize = 1600;
		return iPreferredSize;
	}

	/**
	 * Saves a bitmap to a file
	 *
	 * @param bmp
	 *            image
	 * @param szPath
	 *            output file path
	 * @param eFormat
	 *            output format
	 * @param iQuality
	 *            quality
	 * @return true in case of success
	 */
	public static boolean save(Bitmap bmp, String szPath, Bitmap.CompressFormat eFormat, int iQuality)
	{
		// A null bitmap or an empty path returns false before any file is created.
		if ((bmp == null) || (StringUtils.isNullOrEmpty(szPath)))
			return false;
		boolean result = true;
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(szPath);
			// The quality is passed straight to compress. The result stays true whenever no
			// exception is thrown.
			bmp.compress(eFormat, iQuality, out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		finally
		{
			try
			{
				// The catch of Throwable also absorbs the case where the FileOutputStream
				// constructor threw and out is still null.
				out.close();
			}
			catch (Throwable ignore)
			{
			}
		}
		return result;
	}

}
