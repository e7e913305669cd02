/*
 * Opens Settings from the main screen into SecondaryActivity and taps About. It checks that the
 * page's single image came from the logo drawable and that Back pops to Settings.
 */
package it.gardevel.mt.ui.fragment.about;

import android.widget.ImageView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 25, the information pages: About. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutJobsTest
{
	/** Settings' "About" shows the region's logo; Back returns to Settings. */
	@Test
	public void aboutShowsLogo()
	{
		SecondaryActivity oSecondary = AppTestRunner.openSettings(AppTestRunner.startMainActivity());
		AppTestRunner.clickText(oSecondary, "About");
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof AboutFragment);

		List<ImageView> aImages = AppTestRunner.findViews(AppTestRunner.topFragment(oSecondary).getView(), ImageView.class);
		// Exactly one ImageView is required; a second image, or none at all, fails before the id
		// check.
		assertEquals(1, aImages.size());
		// getCreatedFromResId reports the resource id the drawable was loaded from, so the check
		// compares ids rather than pixels.
		assertEquals(R.drawable.logomantova, shadowOf(aImages.get(0).getDrawable()).getCreatedFromResId());

		assertTrue(AppTestRunner.pressBack(oSecondary));
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof SettingsFragment);
	}
}
