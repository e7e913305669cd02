/*
 * Drives the login screen's two ways into the app and checks what each one starts. Each test
 * builds a LoginActivity, clicks by text, then inspects whether the screen is finishing and which
 * intents it recorded. Facebook state lives in static fields, the active Session and
 * Globals.FacebookUser. That state is therefore cleared before and after every test, and again
 * mid-test when a second login screen is built.
 */
package it.gardevel.mt.ui.activity.login;

import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.Session;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.Globals;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.main.toolbar.ToolbarStaticButton;
import it.gardevel.mt.ui.fragment.home.HomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, entering the app from the launcher: "Start your trip", or a Facebook login. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginJobsTest
{
	/** Nobody is logged in to Facebook when the launcher opens. */
	@Before
	@After
	public void logOut()
	{
		// Both statics outlive a single test, so without this reset one test's login would make
		// the next test start already logged in.
		Session.setActiveSession(null);
		Globals.FacebookUser = null;
	}

	/** "Start your trip" opens the main screen on Home, with no toolbar button lit, and closes the login screen. */
	@Test
	public void startYourTripOpensHome()
	{
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTestRunner.clickText(oLogin, "Start your trip");

		assertTrue(oLogin.isFinishing());
		// getNextStartedActivity consumes the recorded intent, so it is read once here and reused
		// to build MainActivity.
		Intent oIntent = shadowOf(oLogin).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), oIntent.getComponent().getClassName());
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class, oIntent).setup().get();
		assertTrue(AppTestRunner.topFragment(oMain) instanceof HomeFragment);
		// Exactly one attached fragment shows that Home has nothing stacked over or beside it.
		assertEquals(1, oMain.attachedFragments().size());
		// The toolbar is there, and Home has no button of its own: none of its four is lit.
		ViewGroup oContent = oMain.findViewById(android.R.id.content);
		// This cast assumes the content view's first child is the MainView; a different root would
		// throw ClassCastException here.
		ViewGroup oToolbar = ((MainActivity.MainView) oContent.getChildAt(0)).toolbarView();
		List<ToolbarStaticButton> aButtons = AppTestRunner.findViews(oToolbar, ToolbarStaticButton.class);
		assertEquals(4, aButtons.size());
		for (ToolbarStaticButton b : aButtons)
			assertFalse(b.isActive());
	}

	/**
	 * "Log in with Facebook": the me-request fills Globals.FacebookUser and opens the main screen once;
	 * when "Start your trip" is tapped while the me-request is still under way, the main screen is
	 * still opened only once (LoginActivity.java:185,195).
	 */
	@Test
	public void facebookLoginOpensMainOnce()
	{
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTestRunner.clickText(oLogin, "Log in with Facebook");

		assertNotNull(Globals.FacebookUser);
		assertEquals("Mario Rossi", Globals.FacebookUser.getName());
		assertTrue(oLogin.isFinishing());
		// The helper counts over every recorded start, so a duplicate MainActivity launch would
		// show up as 2.
		assertEquals(1, startedMainActivities(oLogin));

		logOut();
		LoginActivity oLogin2 = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// performClick is used here instead of clickText so that the queued reply is not run,
		// which keeps FacebookUser null until the next click.
		AppTestRunner.findText(oLogin2, "Log in with Facebook").performClick();   // the me-request's reply is posted, not yet delivered
		assertNull(Globals.FacebookUser);
		AppTestRunner.clickText(oLogin2, "Start your trip");   // delivers it too

		assertNotNull(Globals.FacebookUser);
		assertEquals(1, startedMainActivities(oLogin2));
	}

	/**
	 * Drains the activity's queue of started intents and returns how many of them target
	 * MainActivity; intents for other activities are skipped. Draining empties the queue, so a
	 * second call on the same activity returns 0.
	 */
	private static int startedMainActivities(LoginActivity oLogin)
	{
		ShadowActivity oShadow = shadowOf(oLogin);
		int iCount = 0;
		for (Intent i = oShadow.getNextStartedActivity(); i != null; i = oShadow.getNextStartedActivity())
			if (i.getComponent().getClassName().equals(MainActivity.class.getName()))
				++iCount;
		return iCount;
	}
}
