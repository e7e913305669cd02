/*
 * Switches the global app kind to the one whose Settings list Associate Municipalities, then opens
 * that page and checks the HTML its WebView was loaded with, then presses Back.
 * Globals.ApplicationKind is static. It is set before startMainActivity, so the screens are built
 * for that kind, and it is restored after every test.
 */
package it.gardevel.mt.ui.fragment.associatemunicipalities;

import android.webkit.WebView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.Globals;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.settings.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 25, the information pages: Associate Municipalities, which only the ReggeDeiGonzaga kind's Settings offer. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AssociateMunicipalitiesJobsTest
{
	@After
	public void backToThisKind()
	{
		// Restores the kind the other tests expect, even when an assertion failed mid-test.
		Globals.ApplicationKind = Globals.AppKind.TerreDiMantova;
	}

	/** Settings' "Associate Municipalities" lists the fourteen towns; Back returns to Settings. */
	@Test
	public void associateMunicipalitiesListTowns()
	{
		Globals.ApplicationKind = Globals.AppKind.ReggeDeiGonzaga;
		SecondaryActivity oSecondary = AppTestRunner.openSettings(AppTestRunner.startMainActivity());
		AppTestRunner.clickText(oSecondary, "Associate Municipalities");
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof AssociateMunicipalitiesFragment);

		WebView oWeb = AppTestRunner.findViews(AppTestRunner.topFragment(oSecondary).getView(), WebView.class).get(0);
		// The page's HTML is read from the last loadDataWithBaseURL call rather than rendered. The
		// whole paragraph is matched as one string, so town order and separators matter, and the
		// HTML itself is the failure message.
		String szHtml = shadowOf(oWeb).getLastLoadDataWithBaseURL().data;
		assertTrue(szHtml, szHtml.contains("<body><p>Bozzolo<br>Castel d'Ario<br>Commessaggio<br>Gazzuolo<br>Mantova<br>Marmirolo<br>"
			+ "Motteggiana<br>Sabbioneta<br>San Martino<br>Redondesco<br>Rivarolo<br>Revere<br>Roncoferraro<br>Villimpenta</p>"));

		assertTrue(AppTestRunner.pressBack(oSecondary));
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof SettingsFragment);
	}
}
