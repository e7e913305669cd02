/*
 * Opens Settings from a started main activity, taps Terms of use and reads back, through the
 * WebView's Robolectric shadow, the HTML last loaded into the page. It checks the licence
 * paragraphs and a CSS rule, then presses Back and confirms Settings is on top again.
 */
package it.gardevel.mt.ui.fragment.termsofuse;

import android.webkit.WebView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 25, the information pages: Terms of use. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TermsOfUseJobsTest
{
	/** Settings' "Terms of use" shows the map and land-use data licences; Back returns to Settings. */
	@Test
	public void termsOfUseShowLicences()
	{
		SecondaryActivity oSecondary = AppTestRunner.openSettings(AppTestRunner.startMainActivity());
		AppTestRunner.clickText(oSecondary, "Terms of use");
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof TermsOfUseFragment);

		WebView oWeb = AppTestRunner.findViews(AppTestRunner.topFragment(oSecondary).getView(), WebView.class).get(0);
		// getLastLoadDataWithBaseURL only records loadDataWithBaseURL calls, so the page has to be
		// loaded that way for this data to be present.
		String szHtml = shadowOf(oWeb).getLastLoadDataWithBaseURL().data;
		assertTrue(szHtml, szHtml.contains("<body><p>Map basic data  \u00a9 OpenStreetMap contributors.<br><a href=\"http://opendatacommons.org/licenses/odbl/\">ODbL Licence</a></p>"));
		assertTrue(szHtml, szHtml.contains("<p>Land use data \u00a9 Regione Lombardia<br><a href=\"http://www.dati.gov.it/iodl/2.0/\">IODL 2.0 License</a></p>"));
		assertTrue(szHtml, szHtml.contains("min-height: 100%;"));

		// pressBack has to report Back as handled, after which Settings is on top again.
		assertTrue(AppTestRunner.pressBack(oSecondary));
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof SettingsFragment);
	}
}
