/*
 * Shows a fixed list of municipality names in a WebView inside a white grid view. The HTML is
 * built once in the constructor from a styled page template, and the view consumes all touches.
 */
package it.gardevel.mt.ui.fragment.associatemunicipalities;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;

public class AssociateMunicipalitiesView extends GridLayoutView
	{
	private WebView m_oWebView;

	public AssociateMunicipalitiesView (Context context, AssociateMunicipalitiesFragment oFragment)
		{
		super (context);
		Display.instance (getContext ());

		m_oWebView = new WebView (context);
		addView (m_oWebView, 0, 0);

		// Names are separated by <br> inside one paragraph, so they render one per line in the p
		// style (16pt grey).
		final String szBody = "<p>Bozzolo<br>Castel d'Ario<br>Commessaggio<br>Gazzuolo<br>Mantova<br>Marmirolo<br>Motteggiana<br>Sabbioneta<br>San Martino<br>Redondesco<br>Rivarolo<br>Revere<br>Roncoferraro<br>Villimpenta</p>";
		// The template goes through String.format, so each CSS 100% is written as %%; the single
		// %s receives szBody, and the trailing <br>s leave blank space below the list.
		String szHtml = String.format("<html><head><meta charset=\"UTF-8\"><style>html {border: 2px solid rgb(253,250,232);min-height: 100%%;height: 100%%;}body {background-color: rgb(253,250,232);min-height: 100%%;height: 100%%;}a:link {color: #000000; text-decoration: none; }a:active {color: #0000ff; text-decoration: none; }a:visited {color: #008000; text-decoration: none; }a:hover {color: #ff0000; text-decoration: none; }h1 {font-family: 'HelveticaNeue-Bold';font-size: 14pt;}p {font-family: 'HelveticaNeue-Light';color: rgb(111,111,111);font-size: 16pt;}img {display: none;visibility: hidden;}.key_value {font-family: 'HelveticaNeue-Light';color: rgb(111,111,111);font-size: 12pt;margin-top: 4px;}.key {font-family: 'HelveticaNeue-Medium';color: rgb(0,0,0);font-size: 12pt;}</style></head><body>%s<br><br><br><br><br><br></body></html>", szBody);
		m_oWebView.loadDataWithBaseURL (null, szHtml, "text/html", "UTF-8", null);

		setBackgroundColor (0xffffffff);
		}

	@Override
	public boolean onTouchEvent (MotionEvent ev)
		{
		return true;
		}
	}
