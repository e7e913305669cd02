/*
 * Checks that the app's start picks its language from the device locale. Each round first sets the
 * resource qualifiers and then runs the Application's onCreate again, so the DataModel singleton
 * recomputes its language from the new locale. It then builds a fresh LoginActivity and counts the
 * views that carry the expected start text. The qualifiers must be set before onCreate, and the
 * login screen must be built after it.
 */
package it.gardevel.mt;

import android.view.View;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.ui.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class MTTest
{
	/**
	 * Builds, creates and resumes a new LoginActivity on each call, so the count reflects the
	 * language in force at that moment. It returns how many views in that window hold the text,
	 * and 0 if none do.
	 */
	private static int countTexts(String szText)
	{
		ArrayList<View> oFound = new ArrayList<View>();
		Robolectric.buildActivity(LoginActivity.class).setup().get().getWindow().getDecorView()
			.findViewsWithText(oFound, szText, View.FIND_VIEWS_WITH_TEXT);
		return oFound.size();
	}

	/** The start loads the device language's translations; other languages get the English text. */
	@Test
	public void startLoadsTheDeviceLanguage()
	{
		RuntimeEnvironment.setQualifiers("it");
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("it", DataModel.instance().language());
		assertEquals(1, countTexts("Inizia il tuo viaggio"));

		// onCreate is called again after each qualifier change, so the DataModel language is
		// recomputed before the assertions read it.
		RuntimeEnvironment.setQualifiers("fr");
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals("en", DataModel.instance().language());
		assertEquals(1, countTexts("Start your trip"));
	}
}
