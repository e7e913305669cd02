/*
 * Builds the standard sans-serif Typeface variants on first request and keeps each one in its own
 * static field, so later calls return the same instance. Every accessor follows one pattern:
 * return the cached value when set, otherwise create it with Typeface.create from a family name
 * and a style, store it and return it. Variants whose family depends on the platform choose a
 * fallback family according to the SDK level.
 */
package it.up.core.ui.utils;

import android.graphics.Typeface;
import android.os.Build;

public class FontUtils
{
	// Istanze dei Typeface standard di Android, create alla prima richiesta
	private static Typeface		m_oSansSerifTypeface = null;
	private static Typeface		m_oSansSerifLightTypeface = null;
	private static Typeface		m_oSansSerifThinTypeface = null;
	private static Typeface		m_oSansSerifCondensedTypeface = null;
	private static Typeface		m_oSansSerifBoldTypeface = null;
	private static Typeface		m_oSansSerifLightBoldTypeface = null;
	private static Typeface		m_oSansSerifThinBoldTypeface = null;
	private static Typeface		m_oSansSerifCondensedBoldTypeface = null;

	public static Typeface sansSerifTypeface()
	{
		// A null field means not yet created; once set it is never cleared, so Typeface.create
		// runs only on the first request for each variant.
		if (m_oSansSerifTypeface != null)
			return m_oSansSerifTypeface;
		else
		{
			m_oSansSerifTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
			return m_oSansSerifTypeface;
		}
	}

	public static Typeface sansSerifLightTypeface()
	{
		if (m_oSansSerifLightTypeface != null)
			return m_oSansSerifLightTypeface;
		else
		{
			m_oSansSerifLightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
			return m_oSansSerifLightTypeface;
		}
	}

	public static Typeface sansSerifThinTypeface()
	{
		if (m_oSansSerifThinTypeface != null)
			return m_oSansSerifThinTypeface;
		else
		{
			// Below JELLY_BEAN_MR1 the light family stands in for thin, so callers get a lighter
			// face rather than the plain one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				m_oSansSerifThinTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
			else
				m_oSansSerifThinTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
			return m_oSansSerifThinTypeface;
		}
	}

	public static Typeface sansSerifCondensedTypeface()
	{
		if (m_oSansSerifCondensedTypeface != null)
			return m_oSansSerifCondensedTypeface;
		else
		{
			// On older SDK levels plain sans-serif in normal style replaces the condensed family.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				m_oSansSerifCondensedTypeface = Typeface.create("sans-serif-condensed",
						Typeface.NORMAL);
			else
				m_oSansSerifCondensedTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
			return m_oSansSerifCondensedTypeface;
		}
	}

	public static Typeface sansSerifBoldTypeface()
	{
		if (m_oSansSerifBoldTypeface != null)
			return m_oSansSerifBoldTypeface;
		else
		{
			m_oSansSerifBoldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
			return m_oSansSerifBoldTypeface;
		}
	}

	public static Typeface sansSerifLightBoldTypeface()
	{
		if (m_oSansSerifLightBoldTypeface != null)
			return m_oSansSerifLightBoldTypeface;
		else
		{
			// Created from plain sans-serif in bold, the same family and style as
			// sansSerifBoldTypeface, but cached in its own field.
			m_oSansSerifLightBoldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
			return m_oSansSerifLightBoldTypeface;
		}
	}

	public static Typeface sansSerifThinBoldTypeface()
	{
		if (m_oSansSerifThinBoldTypeface != null)
			return m_oSansSerifThinBoldTypeface;
		else
		{
			// Unlike the normal thin variant, the fallback below JELLY_BEAN_MR1 here is plain
			// sans-serif bold, not the light family.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				m_oSansSerifThinBoldTypeface = Typeface.create("sans-serif-thin", Typeface.BOLD);
			else
				m_oSansSerifThinBoldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
			return m_oSansSerifThinBoldTypeface;
		}
	}

	public static Typeface sansSerifCondensedBoldTypeface()
	{
		if (m_oSansSerifCondensedBoldTypeface != null)
			return m_oSansSerifCondensedBoldTypeface;
		else
		{
			// The fallback on older SDK levels is plain sans-serif bold, the same as
			// sansSerifBoldTypeface.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				m_oSansSerifCondensedBoldTypeface = Typeface.create("sans-serif-condensed",
						Typeface.BOLD);
			else
				m_oSansSerifCondensedBoldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
			return m_oSansSerifCondensedBoldTypeface;
		}
	}
}
