/*
 * Exercises navigation in MainActivity through its toolbar, Back and the action bar's Home. After
 * each step it checks the top fragment, how many fragments are attached and which toolbar button
 * is lit. Action-bar changes follow the shown screen through posted work, so settle advances the
 * main looper before the bar is read.
 */
package it.gardevel.mt.ui.activity.main;

import android.app.ActionBar;
import android.os.Looper;
import android.view.ViewGroup;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.ui.activity.main.toolbar.ToolbarStaticButton;
import it.gardevel.mt.ui.fragment.explore.ExploreFragment;
import it.gardevel.mt.ui.fragment.favorites.FavoritesFragment;
import it.gardevel.mt.ui.fragment.home.HomeFragment;
import it.gardevel.mt.ui.fragment.memories.MemoriesFragment;
import it.gardevel.mt.ui.fragment.ontheroad.OnTheRoadFragment;
import it.gardevel.mt.ui.fragment.tripplan.TripPlanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 26, moving between the sections: the toolbar, the action bar's Home and Back. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainJobsTest
{
	/**
	 * Explore, Trip Plan, On The Road and Memories each show their section alone and light their
	 * button only; Back pops a screen pushed over a section; the action bar's Home goes back to Home,
	 * with no button lit.
	 */
	@Test
	public void toolbarSwitchesSectionsAndHomeGoesBack()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		Class<?>[] aSections = { ExploreFragment.class, TripPlanFragment.class, OnTheRoadFragment.class, MemoriesFragment.class };
		for (int i = 0; i < aSections.length; i++)
		{
			// Toolbar positions 6 to 9 are tapped in order and matched by index to the four
			// section classes and to lit-button places 0 to 3.
			AppTestRunner.tapToolbar(oMain, 6 + i);
			assertEquals(1, oMain.attachedFragments().size());
			assertTrue(aSections[i].isInstance(AppTestRunner.topFragment(oMain)));
			assertEquals(i, litButton(oMain));
		}

		// Favorites is opened by its text over Memories, the last section tapped, so Back must
		// land on Memories with a single fragment attached again.
		AppTestRunner.clickText(oMain, "Favorites");
		assertTrue(AppTestRunner.topFragment(oMain) instanceof FavoritesFragment);
		assertTrue(AppTestRunner.pressBack(oMain));
		assertEquals(1, oMain.attachedFragments().size());
		assertTrue(AppTestRunner.topFragment(oMain) instanceof MemoriesFragment);

		// android.R.id.home is the action bar's Home item. After it, Home must be the only
		// fragment and litButton must return -1.
		shadowOf(oMain).clickMenuItem(android.R.id.home);
		settle();
		assertEquals(1, oMain.attachedFragments().size());
		assertTrue(AppTestRunner.topFragment(oMain) instanceof HomeFragment);
		assertEquals(-1, litButton(oMain));
	}

	/**
	 * The action bar offers Home (its title shown) only while the screen gives its text
	 * (BaseActivityLevel5WithFragmentSupport.java:97): not on Home, but on Trip Plan, whose own Home
	 * goes back to Home.
	 */
	@Test
	public void homeShownOnlyWhenTheScreenGivesItsText()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ActionBar oBar = oMain.getActionBar();
		settle();
		// Masking keeps only the title flag, whatever other options are set: 0 means the title is
		// hidden, and DISPLAY_SHOW_TITLE means it is shown.
		assertEquals(0, oBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);

		// Position 7 is the second entry in the order tested above, Trip Plan.
		AppTestRunner.tapToolbar(oMain, 7);
		settle();
		assertEquals(ActionBar.DISPLAY_SHOW_TITLE, oBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
		assertEquals("Home", oBar.getTitle());

		shadowOf(oMain).clickMenuItem(android.R.id.home);
		settle();
		assertTrue(AppTestRunner.topFragment(oMain) instanceof HomeFragment);
		assertEquals(0, oBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
	}

	/** The place of the lit button among Explore, Trip Plan, On The Road and Memories, -1 for none. */
	private static int litButton(MainActivity oMain)
	{
		ViewGroup oContent = oMain.findViewById(android.R.id.content);
		List<ToolbarStaticButton> aButtons = AppTestRunner.findViews(((MainActivity.MainView) oContent.getChildAt(0)).toolbarView(), ToolbarStaticButton.class);
		assertEquals(4, aButtons.size());
		int iLit = -1;
		for (int i = 0; i < aButtons.size(); i++)
			if (aButtons.get(i).isActive())
			{
				// A second lit button fails here, so the result is unique. For example, only the
				// third button lit gives 2, and none lit gives -1.
				assertEquals(-1, iLit);
				iLit = i;
			}
		return iLit;
	}

	/** Lets the action bar follow the screen shown. */
	private static void settle()
	{
		// Runs the main-looper tasks due within the next second of simulated time, including
		// delayed ones, so work posted after a screen change has run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
