/*
 * Java entry points for image filters whose pixel work runs in the native library BitmapTools,
 * loaded when the class initializes. Each filter has two native methods, one returning a new
 * Bitmap and one changing the input in place, plus Java wrappers: whole-image overloads pass the
 * rectangle 0, 0, width, height, and every wrapper catches OutOfMemoryError, prints it and returns
 * null or nothing. The curve section builds 256-entry byte lookup tables, from control points
 * through CubicSpline or as an identity map, for the per-channel equalization calls.
 */
package it.up.core.image;

import android.graphics.Bitmap;

import it.up.core.math.CubicSpline;

public class BitmapTools
{
	/**
	 * Integer codes that the grayscale switches below send to the native calls in place of the
	 * enum, so any change here must be matched in the native library.
	 */
	private static final int	GRAYSCALE_MODE_AVERAGE	= 0;
	private static final int	GRAYSCALE_MODE_MAX		= 1;
	private static final int	GRAYSCALE_MODE_MIN		= 2;
	private static final int	GRAYSCALE_MODE_RED		= 3;
	private static final int	GRAYSCALE_MODE_GREEN	= 4;
	private static final int	GRAYSCALE_MODE_BLUE	= 5;

	/**
	 * Caller-facing grayscale choices; the switches below map each one to a code above explicitly,
	 * not by ordinal.
	 */
	public enum GrayscaleMode
	{
		GrayscaleModeAverage, GrayscaleModeMax, GrayscaleModeMin, GrayscaleModeRed, GrayscaleModeGreen, GrayscaleModeBlue
	};

	static
	{
		// Runs once, when the class is first initialized; if the library cannot be loaded,
		// System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("BitmapTools");
	}

	// ====================================
	// Grayscale
	// ====================================
	public static native Bitmap applyGrayscaleNative(Bitmap in, int iX, int iY, int iWidth, int iHeight, int iMode);

	public static native void applyGrayscaleInPlaceNative(Bitmap in, int iX, int iY, int iWidth, int iHeight, int iMode);

	public static Bitmap applyGrayscale(Bitmap in, GrayscaleMode eMode)
	{
		// Null input returns null before in.getWidth() is reached; otherwise the whole image goes
		// through the region overload.
		return in == null ? null : applyGrayscale(in, 0, 0, in.getWidth(), in.getHeight(), eMode);
	}

	public static Bitmap applyGrayscale(Bitmap in, int iX, int iY, int iWidth, int iHeight, GrayscaleMode eMode)
	{
		Bitmap out = null;
		try
		{
			// Translates the enum to its integer code; the default branch also sends the average
			// code.
			switch (eMode)
			{
			case GrayscaleModeAverage:
				out = BitmapTools.applyGrayscaleNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_AVERAGE);
				break;
			case GrayscaleModeMax:
				out = BitmapTools.applyGrayscaleNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_MAX);
				break;
			case GrayscaleModeMin:
				out = BitmapTools.applyGrayscaleNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_MIN);
				break;
			case GrayscaleModeRed:
				out = BitmapTools.applyGrayscaleNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_RED);
				break;
			case GrayscaleModeGreen:
				out = BitmapTools.applyGrayscaleNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_GREEN);
				break;
			case GrayscaleModeBlue:
				out = BitmapTools.applyGrayscaleNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_BLUE);
				break;
			default:
				out = BitmapTools.applyGrayscaleNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_AVERAGE);
				break;
			}
		}
		catch (OutOfMemoryError e)
		{
			// The failure is only printed, so out stays null and callers must check the returned
			// Bitmap before using it.
			e.printStackTrace();
		}
		return out;
	}

	public static void applyGrayscaleInPlace(Bitmap in, GrayscaleMode eMode)
	{
		// Null input is skipped silently; with no return value, the caller gets no sign of it.
		if (in != null) applyGrayscaleInPlace(in, 0, 0, in.getWidth(), in.getHeight(), eMode);
	}

	public static void applyGrayscaleInPlace(Bitmap in, int iX, int iY, int iWidth, int iHeight, GrayscaleMode eMode)
	{
		try
		{
			switch (eMode)
			{
			case GrayscaleModeAverage:
				BitmapTools.applyGrayscaleInPlaceNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_AVERAGE);
				break;
			case GrayscaleModeMax:
				BitmapTools.applyGrayscaleInPlaceNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_MAX);
				break;
			case GrayscaleModeMin:
				BitmapTools.applyGrayscaleInPlaceNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_MIN);
				break;
			case GrayscaleModeRed:
				BitmapTools.applyGrayscaleInPlaceNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_RED);
				break;
			case GrayscaleModeGreen:
				BitmapTools.applyGrayscaleInPlaceNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_GREEN);
				break;
			case GrayscaleModeBlue:
				BitmapTools.applyGrayscaleInPlaceNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_BLUE);
				break;
			default:
				BitmapTools.applyGrayscaleInPlaceNative(in, iX, iY, iWidth, iHeight, GRAYSCALE_MODE_AVERAGE);
				break;
			}
		}
		catch (OutOfMemoryError e)
		{
			// Nothing is returned or flagged, so an out-of-memory failure here is invisible to the
			// caller.
			e.printStackTrace();
		}
	}

	// ====================================
	// Sepia
	// ====================================
	public static native Bitmap applySepiaNative(Bitmap in, int iX, int iY, int iWidth, int iHeight);

	public static native void applySepiaInPlaceNative(Bitmap in, int iX, int iY, int iWidth, int iHeight);

	public static Bitmap applySepia(Bitmap in)
	{
		return in == null ? null : applySepia(in, 0, 0, in.getWidth(), in.getHeight());
	}

	public static Bitmap applySepia(Bitmap in, int iX, int iY, int iWidth, int iHeight)
	{
		Bitmap out = null;
		try
		{
			out = BitmapTools.applySepiaNative(in, iX, iY, iWidth, iHeight);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return out;

	}

	public static void applySepiaInPlace(Bitmap in)
	{
		if (in != null) applySepiaInPlace(in, 0, 0, in.getWidth(), in.getHeight());
	}

	public static void applySepiaInPlace(Bitmap in, int iX, int iY, int iWidth, int iHeight)
	{
		try
		{
			BitmapTools.applySepiaInPlaceNative(in, iX, iY, iWidth, iHeight);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The four channel factors are forwarded unchanged in red, green, blue, alpha order; no range
	 * is checked on the Java side.
	 */
	public static native Bitmap applyBoostNative(Bitmap in, int iX, int iY, int iWidth, int iHeight, double dRedFactor, double dGreenFactor, double dBlueFactor, double dAlphaFactor);

	public static native void applyBoostInPlaceNative(Bitmap in, int iX, int iY, int iWidth, int iHeight, double dRedFactor, double dGreenFactor, double dBlueFactor, double dAlphaFactor);

	public static Bitmap applyBoost(Bitmap in, double dRedFactor, double dGreenFactor, double dBlueFactor, double dAlphaFactor)
	{
		return in == null ? null : applyBoost(in, 0, 0, in.getWidth(), in.getHeight(), dRedFactor, dGreenFactor, dBlueFactor, dAlphaFactor);
	}

	public static Bitmap applyBoost(Bitmap in, int iX, int iY, int iWidth, int iHeight, double dRedFactor, double dGreenFactor, double dBlueFactor, double dAlphaFactor)
	{
		Bitmap out = null;
		try
		{
			// The rectangle is likewise passed through without bounds checks; any validation is
			// left to native code.
			out = BitmapTools.applyBoostNative(in, iX, iY, iWidth, iHeight, dRedFactor, dGreenFactor, dBlueFactor, dAlphaFactor);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return out;
	}

	public static void applyBoostInPlace(Bitmap in, double dRedFactor, double dGreenFactor, double dBlueFactor, double dAlphaFactor)
	{
		if (in != null) applyBoostInPlace(in, 0, 0, in.getWidth(), in.getHeight(), dRedFactor, dGreenFactor, dBlueFactor, dAlphaFactor);
	}

	public static void applyBoostInPlace(Bitmap in, int iX, int iY, int iWidth, int iHeight, double dRedFactor, double dGreenFactor, double dBlueFactor, double dAlphaFactor)
	{
		try
		{
			BitmapTools.applyBoostInPlaceNative(in, iX, iY, iWidth, iHeight, dRedFactor, dGreenFactor, dBlueFactor, dAlphaFactor);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

	// ====================================
	// Invert
	// ====================================

	public static native Bitmap applyInvertNative(Bitmap in, int iX, int iY, int iWidth, int iHeight);

	public static native void applyInvertInPlaceNative(Bitmap in, int iX, int iY, int iWidth, int iHeight);

	public static Bitmap applyInvert(Bitmap in)
	{
		return in == null ? null : applyInvert(in, 0, 0, in.getWidth(), in.getHeight());
	}

	public static Bitmap applyInvert(Bitmap in, int iX, int iY, int iWidth, int iHeight)
	{
		Bitmap out = null;
		try
		{
			out = BitmapTools.applyInvertNative(in, iX, iY, iWidth, iHeight);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return out;
	}

	public static void applyInvertInPlace(Bitmap in)
	{
		if (in != null) applyInvertInPlace(in, 0, 0, in.getWidth(), in.getHeight());
	}

	public static void applyInvertInPlace(Bitmap in, int iX, int iY, int iWidth, int iHeight)
	{
		try
		{
			BitmapTools.applyInvertInPlaceNative(in, iX, iY, iWidth, iHeight);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

	// ====================================
	// Adjust Curves
	// ====================================

	public static byte[] buildEqualizationMapFromCubicSpline(byte[] aX, byte[] aY)
	{
		// The result stays null unless at least two control points are given, so callers must
		// handle a null map.
		byte[] aMap = null;
		// Points pair up by index, so surplus entries in the longer array are ignored.
		int iCount = Math.min(aX.length, aY.length);

		if (iCount >= 2)
		{
			int iSplineCount = iCount;
			int iOffs = 0;
			boolean bAddEndPoint = false;
			boolean bAddStartPoint = false;
			// Bytes are masked with 0xff to read them as 0..255. Only the first and last x are
			// inspected, so the points are taken to be in ascending x; a last x below 255 gets a
			// (255,255) knot appended so the curve spans the full range.
			if ((aX[iCount - 1] & 0xff) < 255)
			{
				iSplineCount++;
				bAddEndPoint = true;
			}

			// Likewise a first x above 0 gets a (0,0) knot in front, and iOffs shifts the given
			// points one slot right.
			if ((aX[0] & 0xff) > 0)
			{
				iSplineCount++;
				bAddStartPoint = true;
				iOffs = 1;
			}

			// Example: x {64,192}, y {32,224} gives iSplineCount 4 and knots (0,0), (64,32),
			// (192,224), (255,255); x {0,255} adds nothing.
			double[] aSplineX = new double[iSplineCount];
			double[] aSplineY = new double[iSplineCount];

			if (bAddStartPoint)
			{
				aSplineX[0] = 0.0;
				aSplineY[0] = 0.0;
			}
			for (int i = 0; i < iCount; i++)
			{
				aSplineX[i + iOffs] = aX[i] & 0xff;
				aSplineY[i + iOffs] = aY[i] & 0xff;
			}

			if (bAddEndPoint)
			{
				aSplineX[iSplineCount - 1] = 255.0;
				aSplineY[iSplineCount - 1] = 255.0;
			}

			// The spline is sampled at every level 0..255 to fill the lookup table.
			CubicSpline oSpline = new CubicSpline(aSplineX, aSplineY);
			aMap = new byte[256];
			for (int i = 0; i < 256; i++)
			{
				// The cast truncates toward zero, e.g. 37.9 becomes 37, and results outside 0..255
				// are clamped, e.g. 262.4 becomes 255.
				int val = (int) oSpline.evaluate(i);
				if (val < 0) val = 0;
				else if (val > 255) val = 255;
				// Levels 128..255 are stored as negative bytes; mask with 0xff to read them back,
				// as done above.
				aMap[i] = (byte) val;
			}
		}
		return aMap;
	}

	public static byte[] buildIdentityEqualizationMap()
	{
		// Entry i holds (byte) i, e.g. index 200 holds a byte that reads as -56 signed and 200
		// when masked with 0xff.
		byte[] aMap = new byte[256];
		for (int i = 0; i < 256; i++)
			aMap[i] = (byte) i;
		return aMap;
	}

	/**
	 * Takes one lookup table per channel, such as those the two builders above produce.
	 */
	public static native Bitmap applyEqualizationNative(Bitmap in, int iX, int iY, int iWidth, int iHeight, byte[] aRedMap, byte[] aGreenMap, byte[] aBlueMap, byte[] aAlphaMap);

	public static native void applyEqualizationInPlaceNative(Bitmap in, int iX, int iY, int iWidth, int iHeight, byte[] aRedMap, byte[] aGreenMap, byte[] aBlueMap, byte[] aAlphaMap);

	public static Bitmap applyEqualization(Bitmap in, byte[] aRedMap, byte[] aGreenMap, byte[] aBlueMap, byte[] aAlphaMap)
	{
		Bitmap out = null;
		try
		{
			// Calls the native method directly with the full rectangle rather than going through
			// the region overload.
			out = BitmapTools.applyEqualizationNative(in, 0, 0, in.getWidth(), in.getHeight(), aRedMap, aGreenMap, aBlueMap, aAlphaMap);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return out;
	}

	public static Bitmap applyEqualization(Bitmap in, int iX, int iY, int iWidth, int iHeight, byte[] aRedMap, byte[] aGreenMap, byte[] aBlueMap, byte[] aAlphaMap)
	{
		Bitmap out = null;
		try
		{
			out = BitmapTools.applyEqualizationNative(in, iX, iY, iWidth, iHeight, aRedMap, aGreenMap, aBlueMap, aAlphaMap);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return out;
	}

	public static void applyEqualizationInPlace(Bitmap in, byte[] aRedMap, byte[] aGreenMap, byte[] aBlueMap, byte[] aAlphaMap)
	{
		try
		{
			// Same direct full-rectangle call, changing the input bitmap in place.
			BitmapTools.applyEqualizationInPlaceNative(in, 0, 0, in.getWidth(), in.getHeight(), aRedMap, aGreenMap, aBlueMap, aAlphaMap);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

	public static void applyEqualizationInPlace(Bitmap in, int iX, int iY, int iWidth, int iHeight, byte[] aRedMap, byte[] aGreenMap, byte[] aBlueMap, byte[] aAlphaMap)
	{
		try
		{
			BitmapTools.applyEqualizationInPlaceNative(in, iX, iY, iWidth, iHeight, aRedMap, aGreenMap, aBlueMap, aAlphaMap);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

	// ====================================
	// Random Noise
	// ====================================
	public static native Bitmap applyRandomNoiseNative(Bitmap in, int iX, int iY, int iWidth, int iHeight, int iMaxMagnitude);

	public static native void applyRandomNoiseInPlaceNative(Bitmap in, int iX, int iY, int iWidth, int iHeight, int iMaxMagnitude);

	public static Bitmap applyRandomNoise(Bitmap in, int iMaxMagnitude)
	{
		return in == null ? null : applyRandomNoise(in, 0, 0, in.getWidth(), in.getHeight(), iMaxMagnitude);
	}

	public static Bitmap applyRandomNoise(Bitmap in, int iX, int iY, int iWidth, int iHeight, int iMaxMagnitude)
	{
		Bitmap out = null;
		try
		{
			// iMaxMagnitude is forwarded unchanged; the Java side sets no limit on it.
			out = BitmapTools.applyRandomNoiseNative(in, iX, iY, iWidth, iHeight, iMaxMagnitude);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return out;
	}

	public static void applyRandomNoiseInPlace(Bitmap in, int iMaxMagnitude)
	{
		// Null input is skipped silently, as in the other in-place overloads.
		if (in != null) applyRandomNoiseInPlace(in, 0, 0, in.getWidth(), in.getHeight(), iMaxMagnitude);
	}

	public static void applyRandomNoiseInPlace(Bitmap in, int iX, int iY, int iWidth, int iHeight, int iMaxMagnitude)
	{
		try
		{
			BitmapTools.applyRandomNoiseInPlaceNative(in, iX, iY, iWidth, iHeight, iMaxMagnitude);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}

}
