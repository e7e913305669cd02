package it.up.core.ui.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * Classe che consente l’accesso ad informazioni relative al dispositivo
 * 	specifico su cui viene fatto eseguire l’applicativo.
 */
public class Display
{
	// Attributi privati
	private float m_fXDPI = 120.0f;
	/**
	 * These 120 defaults never reach callers, because instance() always runs init() before handing
	 * out an object.
	 */
	private float m_fYDPI = 120.0f;
	private float m_fDPI = 120.0f;
	private int m_iWidthInPixels = 0;
	private int m_iHeightInPixels = 0;
	private int m_iMinimumDimensionInPixels = 0;
	private int m_iMaximumDimensionInPixels = 0;

	private static HashMap<Integer, Display> m_hDisplays = null;


	/**
	 * Returns one Display per WindowManager, keyed by its hashCode. The screen is measured only
	 * the first time a key is seen, and later calls reuse the stored metrics.
	 */
	public static Display instance(Context c)
	{
		Display result;
		
		// Singleton dei singleton, uno per ogni WindowManager distinto
		if (m_hDisplays == null)
			m_hDisplays = new HashMap<Integer, Display>();

		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = m_hDisplays.get(wm.hashCode());
		if (display != null)
			result = display;
		else
		{
			result = new Display();
			result.init(c);
			m_hDisplays.put(wm.hashCode(), result);
		}

		return result;
	}


	private void init(Context c)
	{
		DisplayMetrics dm;
		WindowManager wm;
		
		dm = new DisplayMetrics();
		wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		m_fXDPI = dm.xdpi;
		m_fYDPI = dm.ydpi;
		// Single DPI used by every conversion: the mean of both axes, e.g. 400 and 402 give 401.
		m_fDPI = (m_fXDPI + m_fYDPI) / 2;

		m_iWidthInPixels = dm.widthPixels;
		m_iHeightInPixels = dm.heightPixels;

		// Min and max do not depend on orientation. When both sides are equal, the else branch
		// gives both the same value.
		if (m_iWidthInPixels < m_iHeightInPixels)
		{
			m_iMinimumDimensionInPixels = m_iWidthInPixels;
			m_iMaximumDimensionInPixels = m_iHeightInPixels;
		}

		else
		{
			m_iMinimumDimensionInPixels = m_iHeightInPixels;
			m_iMaximumDimensionInPixels = m_iWidthInPixels;
		}
	}

	/**
	 * Converte una misura in centimetri in pixel.
	 * 
	 * @param fCentimeters
	 *            Misura in centimetri da convertire.
	 * 
	 * @return Misura adatta al display in pixel.
	 */
	public int centimetersToPixels(float fCentimeters)
	{
		// 2.54 cm per inch: at 160 dpi, 1 cm gives 160 / 2.54 = 62.99, rounded to 63 px.
		return Math.round(m_fDPI * fCentimeters / 2.54f);
	}

	/**
	 * Converte una misura di pixel in centimetri.
	 * 
	 * @param iPixels
	 *            Misura in pixel da convertire.
	 * 
	 * @return Misura adatta al display in centimetri.
	 */
	public float pixelsToCentimeters(int iPixels)
	{
		// Inverse without rounding: 320 px at 160 dpi gives 5.08 cm.
		return iPixels * 2.54f / m_fDPI;
	}

	/**
	 * Converte una frazione in percentuale della misura minima del display in
	 * pixel.
	 * 
	 * @param fPercent
	 *            Frazione percentuale (es: 2,5% = 0,025).
	 * 
	 * @return Misura in pixel.
	 */
	public int minimumDimensionFractionToPixels(float fPercent)
	{
		// E.g. a 1080 px short side with 0.025 gives 27 px.
		return Math.round(m_iMinimumDimensionInPixels * fPercent);
	}

	/**
	 * Converte una frazione in percentuale della misura massima del display in
	 * pixel.
	 * 
	 * @param fPercent
	 *            Frazione percentuale (es: 4,1% = 0,041).
	 * 
	 * @return Misura in pixel.
	 */
	public int maximumDimensionFractionToPixels(float fPercent)
	{
		// E.g. 1920 × 0.041 = 78.72, rounded to 79 px.
		return Math.round(m_iMaximumDimensionInPixels * fPercent);
	}

	/**
	 * Converte una frazione in percentuale della misura minima del display in
	 * centimetri.
	 * 
	 * @param fPercent
	 *            Frazione percentuale (es: 7,49% = 0,0749).
	 * 
	 * @return Misura in centimetri.
	 */
	public float minimumDimensionFractionToCentimeters(float fPercent)
	{
		return (m_iMinimumDimensionInPixels * fPercent) * 2.54f / m_fDPI;
	}

	/**
	 * Converte una frazione in percentuale della misura massima del display in
	 * centimetri.
	 * 
	 * @param fPercent
	 *            Frazione percentuale (es: 31,49% = 0,3149).
	 * 
	 * @return Misura in centimetri.
	 */
	public float maximumDimensionFractionToCentimeters(float fPercent)
	{
		return (m_iMaximumDimensionInPixels * fPercent) * 2.54f / m_fDPI;
	}
}
