/*
 * Measures a substring's width and line height with a Paint, writing into a caller-supplied
 * FloatSize or into a new one.
 */
package it.up.core.ui.utils;

import android.graphics.Paint;

import it.up.core.tools.FloatSize;

public class PaintUtils
{
	/**
	 * The range is iStartIdx inclusive to iStartIdx + iLength exclusive; the height is the font's
	 * line spacing, whatever characters are measured.
	 */
	public static void computeTextExtents(Paint oPaint, String szText, int iStartIdx, int iLength, FloatSize oSize)
	{
		float		fWidth;

		// Larghezza misurata del testo e altezza pari all'interlinea del font
		fWidth = oPaint.measureText(szText, iStartIdx, iStartIdx + iLength);
		oSize.width = fWidth;
		oSize.height = oPaint.getFontSpacing();
	}

	public static FloatSize getTextExtents(Paint oPaint, String szText, int iStartIdx, int iLength)
	{
		FloatSize oFloatSize;

		oFloatSize = new FloatSize();
		computeTextExtents(oPaint, szText, iStartIdx, iLength, oFloatSize);
		return oFloatSize;
	}
}
