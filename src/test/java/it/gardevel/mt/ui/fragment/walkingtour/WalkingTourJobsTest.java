/*
 * Covers the walking tour the way the trip plan tests do, but with no date step. The first button
 * of a place's details adds it, On The Road's My Walking Tour lists the entries without headers,
 * and a long press offers CheckIn and Delete. The DataModel singleton caches the entries, and
 * dropCaches after finishing the activity forces the restarted list to come from the database.
 * openWalkingTour and button are the steps the tests share.
 */
package it.gardevel.mt.ui.fragment.walkingtour;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.Globals;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.object.ObjectView;
import it.gardevel.mt.ui.view.datamodelobjectlistview.DataModelObjectListView;
import it.up.core.ui.control.MultiImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11, the walking tour: places added from their details, listed flat in On The Road → My
 * Walking Tour, kept in the database, removed with a long press.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WalkingTourJobsTest
{
	/**
	 * Adds two places, restarts, and checks that both come back; their order is not fixed, so the
	 * rows are compared as a set and Palazzo Te's row is found by its index.
	 */
	@Test
	public void buildWalkingTour()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		button(AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te")).performClick();
		// Adding asks no question; only the confirmation alert appears, and closeAlert returns its
		// message.
		assertEquals("Object added to the walking tour", AppTestRunner.closeAlert());
		button(AppTestRunner.openPlace(oMain, "Food", "Trattoria Al Mincio")).performClick();
		AppTestRunner.closeAlert();

		// A restart: the activity ends and the data model's memory is gone, the list comes from the database
		oMain.finish();
		DataModel.instance().dropCaches();
		oMain = AppTestRunner.startMainActivity();
		DataModelObjectListView oList = openWalkingTour(oMain);
		List<String> aRows = AppTestRunner.rows(oList);
		// Size 2 together with containsAll means exactly these two places, each listed once.
		assertEquals(2, aRows.size());
		assertTrue(aRows.toString(), aRows.containsAll(List.of("Palazzo Te", "Trattoria Al Mincio")));

		// The list has no headers, so a name's index among the rows is its row position.
		AppTestRunner.longPressRow(oList, aRows.indexOf("Palazzo Te"), "Delete");
		assertEquals("[Trattoria Al Mincio]", AppTestRunner.rows(oList).toString());
		// Deleting from the list also removes the entry from the data model, not only from the
		// view.
		assertEquals(1, DataModel.instance().walkingTourEntries().size());
	}

	/** ObjectView.java:421: the button is off for a place in the tour, and a tap all the same only tells so. */
	@Test
	public void addAgainGivesAlert()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te");
		View oButton = button(oPlace);
		oButton.performClick();
		AppTestRunner.closeAlert();
		// After one add the button is disabled.
		assertFalse(oButton.isEnabled());

		// Calling the handler directly with the disabled button must only show an alert, and the
		// entry count stays at 1.
		oPlace.onClick(oButton);
		assertEquals("This object is already in the walking tour", AppTestRunner.closeAlert());
		assertEquals(1, DataModel.instance().walkingTourEntries().size());
	}

	/** Long press offers CheckIn and Delete only; CheckIn opens the check-in screen for that place. */
	@Test
	public void checkInFromList()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		button(AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te")).performClick();
		AppTestRunner.closeAlert();
		DataModelObjectListView oList = openWalkingTour(oMain);
		// Row 0 is the place itself, because the walking tour has no headers.
		AppTestRunner.longPressRow(oList, 0, "CheckIn");

		// Unlike the trip plan menu, this one has no Edit item.
		assertEquals("[CheckIn, Delete]", java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		Intent oIntent = shadowOf(oMain).getNextStartedActivity();
		assertEquals(SecondaryActivity.class.getName(), oIntent.getComponent().getClassName());
		assertEquals("checkin", Globals.SecondaryActivityStartupAction);
		assertEquals("Palazzo Te", Globals.CheckInViewStartupObject.title);
	}

	private static DataModelObjectListView openWalkingTour(MainActivity oMain)
	{
		AppTestRunner.tapToolbar(oMain, 8);
		// The My Walking Tour entry is found by its view tag, not by its text.
		oMain.getWindow().getDecorView().findViewWithTag("mywalkingtour").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<WalkingTourView> l = AppTestRunner.findViews(oMain.getWindow().getDecorView(), WalkingTourView.class);
		// The last WalkingTourView found is the one on top.
		return AppTestRunner.findViews(l.get(l.size() - 1), DataModelObjectListView.class).get(0);
	}

	/** The place's walking tour button, the first of ObjectView's toolbar. */
	private static View button(ObjectView oPlace)
	{
		return AppTestRunner.findViews(oPlace, MultiImageButton.class).get(0);
	}
}
