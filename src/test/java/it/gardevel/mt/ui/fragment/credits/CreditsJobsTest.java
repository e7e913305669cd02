/*
 * Opens Settings from the launcher, taps Credits, and checks the credits page: the texts of all
 * its TextViews in view-tree order, the resource behind the logo, and that Back returns to the
 * settings fragment.
 */
package it.gardevel.mt.ui.fragment.credits;

import android.widget.ImageView;
import android.widget.TextView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 25, the information pages: Credits. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreditsJobsTest
{
	/** Settings' "Credits" shows the developer's logo and credits; Back returns to Settings. */
	@Test
	public void creditsShowLogoAndTexts()
	{
		SecondaryActivity oSecondary = AppTestRunner.openSettings(AppTestRunner.startMainActivity());
		AppTestRunner.clickText(oSecondary, "Credits");
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof CreditsFragment);

		CreditsView oPage = AppTestRunner.findViews(AppTestRunner.topFragment(oSecondary).getView(), CreditsView.class).get(0);
		ArrayList<String> aTexts = new ArrayList<>();
		for (TextView v : AppTestRunner.findViews(oPage, TextView.class))
			aTexts.add(v.getText().toString());
		// The list covers every TextView of the page in tree order, so adding, removing or moving
		// a text changes this assertion.
		assertEquals(Arrays.asList("Developed by", "Gardevel Srl", "info@gardevel.it", "Graphic design by Pomilio Blumm srl",
			"All rights reserved \u00a9 2014", "www.gardevel.it"), aTexts);
		ImageView oLogo = AppTestRunner.findViews(oPage, ImageView.class).get(0);
		// Compares the resource the drawable was created from, not its pixels.
		assertEquals(R.drawable.logo_gardevel, shadowOf(oLogo.getDrawable()).getCreatedFromResId());

		assertTrue(AppTestRunner.pressBack(oSecondary));
		// After Back, the top fragment must be Settings again, not a closed activity.
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof SettingsFragment);
	}
}
