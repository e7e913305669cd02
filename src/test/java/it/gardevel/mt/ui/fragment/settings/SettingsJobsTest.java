/*
 * Checks under Robolectric that Home's Settings shows and toggles the Facebook login. The test
 * logs in through LoginActivity, starts MainActivity from the intent it fires, opens Settings and
 * taps the login button twice. The Facebook session and Globals.FacebookUser are static state
 * shared by the whole app, so logOut clears both before and after each test to keep runs
 * independent.
 */
package it.gardevel.mt.ui.fragment.settings;

import com.facebook.Session;
import com.facebook.widget.LoginButton;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.Globals;
import it.gardevel.mt.ui.activity.login.LoginActivity;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 2, logging out of Facebook and in again later, from Home's Settings. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest
{
	/** Nobody is logged in to Facebook when the launcher opens. */
	@Before
	@After
	public void logOut()
	{
		Session.setActiveSession(null);
		Globals.FacebookUser = null;
	}

	/**
	 * Logged in with Facebook at the start, Home's Settings shows "Log out" (and, in this app kind,
	 * Credits, About and Terms of use but no Associate Municipalities); a tap logs out and forgets
	 * the user, a second logs in again and fetches the user; the button's text follows.
	 */
	@Test
	public void facebookButtonLogsOutAndIn()
	{
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTestRunner.clickText(oLogin, "Log in with Facebook");
		// MainActivity is built from the intent LoginActivity started after the login, so it
		// starts with the same handover a real login uses.
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class, shadowOf(oLogin).getNextStartedActivity()).setup().get();

		SecondaryActivity oSecondary = AppTestRunner.openSettings(oMain);
		// Settings is reached through SecondaryActivity, with its startup action kept in a static
		// field.
		assertEquals("settings", Globals.SecondaryActivityStartupAction);
		assertTrue(AppTestRunner.topFragment(oSecondary) instanceof SettingsFragment);
		for (String szButton : new String[] { "Credits", "About", "Terms of use" })
			assertNotNull(AppTestRunner.findText(oSecondary, szButton));
		assertNull(AppTestRunner.findText(oSecondary, "Associate Municipalities"));

		LoginButton oButton = AppTestRunner.findViews(oSecondary.getWindow().getDecorView(), LoginButton.class).get(0);
		// The button's text shows the current state: "Log out" while a user is logged in.
		assertEquals("Log out", oButton.getText().toString());
		assertEquals("Mario Rossi", Globals.FacebookUser.getName());

		// Each tap must both flip the text and change the stored user: the first clears it, the
		// second fetches it again.
		AppTestRunner.clickText(oSecondary, "Log out");
		assertEquals("Log in with Facebook", oButton.getText().toString());
		assertNull(Globals.FacebookUser);

		AppTestRunner.clickText(oSecondary, "Log in with Facebook");
		assertEquals("Log out", oButton.getText().toString());
		assertEquals("Mario Rossi", Globals.FacebookUser.getName());
	}
}
