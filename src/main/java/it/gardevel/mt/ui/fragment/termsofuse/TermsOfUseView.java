/*
 * Shows the map and land-use data attributions in a WebView placed in cell 0,0 of a grid layout.
 * The constructor builds the page once: it translates an HTML fragment, inserts it into a styled
 * template with String.format, and loads the result from a string with no base URL. Touch events
 * that reach the grid itself are consumed.
 */
package it.gardevel.mt.ui.fragment.termsofuse;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebView;

import it.up.core.i18n.I18n;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;

public class TermsOfUseView extends GridLayoutView
{
	public TermsOfUseView( Context context, TermsOfUseFragment oFragment )
	{
		super( context );
		
		// Get display metrics
		Display.instance( context );

		// Create web view and add in 0,0
		m_oWebView = new WebView( context );
		addView( m_oWebView, 0, 0 );
		
		// Create HTML content
		String szcTermsOfUse = I18n.trc( "<p>Map basic data  \u00a9 OpenStreetMap contributors.<br><a href=\"http://opendatacommons.org/licenses/odbl/\">ODbL Licence</a></p><p>Land use data \u00a9 Regione Lombardia<br><a href=\"http://www.dati.gov.it/iodl/2.0/\">IODL 2.0 License</a></p>" , "TermsOfUseView" );
		// The template is a format string, so each literal percent sign in the CSS is doubled
		// (100%% becomes 100%) and the single %s marks where the translated text goes. The
		// trailing breaks leave blank space below the text.
		String szcHTMLData = "<html><head><meta charset=\"UTF-8\"><style>"+

							"html {"+
								"border: 2px solid rgb(253,250,232);"+
								"min-height: 100%%;"+
								"height: 100%%;"+
							"}"+

							"body {"+
								"background-color: rgb(253,250,232);"+
								"min-height: 100%%;"+
								"height: 100%%;"+
							"}"+

							"a:link {"+
								"color: #000000; "+
								"text-decoration: none; }"+

							"a:active {"+
								"color: #0000ff; "+
								"text-decoration: none; }"+

							"a:visited {"+
								"color: #008000; "+
								"text-decoration: none; }"+

							"a:hover {"+
								"color: #ff0000; "+
								"text-decoration: none; }"+

							"h1 {"+
								"font-family: 'HelveticaNeue-Bold';"+
								"font-size: 14pt;"+
							"}"+

							"p {"+
								"font-family: 'HelveticaNeue-Light';"+
								"color: rgb(111,111,111);"+
								"font-size: 12pt;"+
							"}"+

							"img {"+
								"display: none;"+
								"visibility: hidden;"+
							"}"+

							".key_value {"+
								"font-family: 'HelveticaNeue-Light';"+
								"color: rgb(111,111,111);"+
								"font-size: 12pt;"+
								"margin-top: 4px;"+
							"}"+

							".key {"+
								"font-family: 'HelveticaNeue-Medium';"+
								"color: rgb(0,0,0);"+
								"font-size: 12pt;"+
							"}"+

							"</style></head><body>%s<br><br><br><br><br><br></body></html>";

		// The translation is passed as an argument, not as the format, so any percent signs inside
		// it are copied unchanged.
		String szcHTML = String.format( szcHTMLData, szcTermsOfUse );

		// Load data into web view
        m_oWebView.loadDataWithBaseURL( null, szcHTML, "text/html", "UTF-8", null );
        
        // The grid's own background is white, while the page sets a cream background on html and
        // body.
        setBackgroundColor( Color.WHITE );
	}

	private WebView m_oWebView;
	
	/**
	 * Returning true marks the event as handled, so it is not passed up to the parent view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consume all touch events
	    return true;
	}
}
