/*
 * Gives string helpers built on Android's Html and Java regular expressions. unescapeHTML finds
 * each entity with the pattern and decodes it alone; convertHTMLToText lets Html render the whole
 * fragment. The others test, capitalise, split key-value text and write bytes as hex.
 */
package it.up.core.utils;

import android.text.Html;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
	/**
	 * Matches only complete entities ending with ";": decimal, hexadecimal or named, so "&amp"
	 * without a semicolon is left alone.
	 */
	private static final Pattern	m_oEntityPattern = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

	public static boolean isNullOrEmpty(String szString)
	{
		return (szString == null) || szString.isEmpty();
	}

	/**
	 * Decodes the HTML entities and keeps the tags. An entity that is not known stays as it is.
	 */
	public static String unescapeHTML(String szString)
	{
		if (szString == null) return null;
		Matcher oMatcher = m_oEntityPattern.matcher(szString);
		StringBuffer oResult = new StringBuffer();
		while (oMatcher.find())
		{
			String szDecoded = Html.fromHtml(oMatcher.group()).toString();
			// Html gives an unknown entity back unchanged or empty, and either way the original
			// text stays.
			if (szDecoded.isEmpty() || szDecoded.equals(oMatcher.group())) szDecoded = oMatcher.group();
			// quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
			oMatcher.appendReplacement(oResult, Matcher.quoteReplacement(szDecoded));
		}
		oMatcher.appendTail(oResult);
		return oResult.toString();
	}

	/**
	 * Plain text of an HTML fragment: tags dropped, entities decoded. Null gives "".
	 */
	public static String convertHTMLToText(String szHTML)
	{
		return (szHTML == null) ? "" : Html.fromHtml(szHTML).toString().trim();
	}

	public static String capitalize(String szString)
	{
		if (isNullOrEmpty(szString)) return szString;
		// Only the first character changes, in the default locale: "rome trip" gives "Rome trip".
		return szString.substring(0, 1).toUpperCase() + szString.substring(1);
	}

	/**
	 * "a=1,b=2" split on "," gives {a:1, b:2}. A pair without "=" maps its key to "".
	 */
	public static HashMap<String, String> splitKeyValueString(String szString, String szSeparator)
	{
		HashMap<String, String> oMap = new HashMap<String, String>();
		if (szString == null) return oMap;
		// The separator is quoted, so "|" or "." splits literally. split drops trailing empty
		// parts, an empty string gives the key "" with "" as value, and a repeated key keeps its
		// last value.
		for (String szPair : szString.split(Pattern.quote(szSeparator)))
		{
			int iEquals = szPair.indexOf('=');
			if (iEquals < 0) oMap.put(szPair.trim(), "");
			else oMap.put(szPair.substring(0, iEquals).trim(), szPair.substring(iEquals + 1).trim());
		}
		return oMap;
	}

	public static String byteArrayToHexString(byte[] aBytes, boolean bUppercase)
	{
		StringBuilder oBuilder = new StringBuilder(aBytes.length * 2);
		for (byte b : aBytes)
			oBuilder.append(String.format(bUppercase ? "%02X" : "%02x", b & 0xFF));
		return oBuilder.toString();
	}
}
