package it.up.core.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18n
{

	static ResourceBundle	m_oBundle	= null;

	public static void loadResources(String szResFileName, Locale oLocale)
	{
		try
		{
			m_oBundle = ResourceBundle.getBundle(szResFileName, oLocale);

		}
		catch (Exception e)
		{
			m_oBundle = null;
		}
		if (m_oBundle == null)
		{
			try
			{
				m_oBundle = ResourceBundle.getBundle(szResFileName.replace(".", "/"), oLocale);
			}
			catch (Exception e)
			{
				m_oBundle = null;
			}
			if (m_oBundle == null)
			{
				try
				{
					m_oBundle = ResourceBundle.getBundle(szResFileName.replace("/", "."), oLocale);
				}
				catch (Exception e)
				{
					m_oBundle = null;
				}
			}
		}

	}

	public static String tr(String szSourceText)
	{
		String szTranslated = szSourceText;
		if (m_oBundle != null)
		{
			try
			{
				String szRet = m_oBundle.getString(szSourceText);
				if ((szRet != null) && (szRet.isEmpty() == false))
				{
					szTranslated = szRet;
				}
			}
			catch (Exception e)
			{
				szTranslated = szSourceText;
			}
		}
		return szTranslated;
	}

	public static String trc(String szSourceText, String szContext)
	{
		String szTranslated = szSourceText;
		if (m_oBundle != null)
		{
			String szKey = szContext + "\u0004" + szSourceText;
			try
			{
				String szRet = m_oBundle.getString(szKey);
				if ((szRet != null) && (szRet.isEmpty() == false))
				{
					szTranslated = szRet;
				}
			}
			catch (Exception e)
			{
				szTranslated = szSourceText;
			}
		}
		return szTranslated;
	} // trc

	public static String translate(String szSourceText)
	{
		String szTranslated = szSourceText;
		if (m_oBundle != null)
		{
			try
			{
				String szRet = m_oBundle.getString(szSourceText);
				if ((szRet != null) && (szRet.isEmpty() == false))
				{
					szTranslated = szRet;
				}
			}
			catch (Exception e)
			{
				szTranslated = szSourceText;
			}
		}
		return szTranslated;
	} // translate

	public static String translateWithContext(String szSourceText, String szContext)
	{
		String szTranslated = szSourceText;
		if (m_oBundle != null)
		{
			String szKey = szContext + "\u0004" + szSourceText;
			try
			{
				String szRet = m_oBundle.getString(szKey);
				if ((szRet != null) && (szRet.isEmpty() == false))
				{
					szTranslated = szRet;
				}
			}
			catch (Exception e)
			{
				szTranslated = szSourceText;
			}
		}
		return szTranslated;
	} // translateWithContext
}
