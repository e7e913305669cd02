/*
 * Exercises the trip plan through the UI. Each test opens a place's details, taps the third
 * toolbar button and answers the questions, date picker and alerts through AppTestRunner, then
 * opens Trip Plan from the toolbar and compares its rows, where each date header comes before its
 * places. The DataModel singleton keeps the entries in memory, and dropCaches forces the next read
 * to come from the database, which is how persistence is checked. pickDate, openTripPlan and
 * button are the shared steps, and the answers must follow the exact order in which the view shows
 * its dialogs.
 */
package it.gardevel.mt.ui.fragment.tripplan;

import android.app.DatePickerDialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12, the trip plan: places added from their details with a date from the date picker or
 * with none, listed in Trip Plan under date headers (undated last), kept in the database, their
 * date edited or cleared and removed with a long press.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TripPlanJobsTest
{
	/**
	 * Adds one place with a picked date and one without, then checks after a restart that the
	 * dated entry sits under its header and the undated one comes last under "-".
	 */
	@Test
	public void planTripByDate()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		button(AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te")).performClick();
		// answerDialog taps the named button and returns the question's message, so this also
		// checks the wording of the first prompt.
		assertEquals("Do you want to pick a date for this trip plan entry?", AppTestRunner.answerDialog("Yes"));
		// DatePicker months count from zero, so month 4 is the fifth month and appears as 05 in
		// the header.
		pickDate(2030, 4, 12, "OK");
		assertEquals("Object added to the trip plan", AppTestRunner.closeAlert());
		button(AppTestRunner.openPlace(oMain, "Food", "Trattoria Al Mincio")).performClick();
		AppTestRunner.answerDialog("No");
		AppTestRunner.closeAlert();

		// A restart: the activity ends and the data model's memory is gone, the plan comes from the database
		oMain.finish();
		// Without dropping the caches, the new activity would read the entries still in memory,
		// and the check would never reach the database.
		DataModel.instance().dropCaches();
		oMain = AppTestRunner.startMainActivity();
		// Headers and places alternate: the date header, the dated place, "-" for no date, then
		// the undated place.
		assertEquals("[12/05/2030, Palazzo Te, -, Trattoria Al Mincio]", AppTestRunner.rows(openTripPlan(oMain)).toString());
	}

	/**
	 * Cancel on the questions adds nothing; a planned place's button is off, and a tap all the
	 * same asks whether to add it with another date (ObjectView.java:485): No keeps one entry,
	 * Yes adds one more.
	 */
	@Test
	public void planAgainAsksForAnotherDate()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te");
		View oButton = button(oPlace);
		// First Cancel on the question, then Yes followed by Cancel on the picker; neither path
		// may add an entry.
		oButton.performClick();
		AppTestRunner.answerDialog("Cancel");
		oButton.performClick();
		AppTestRunner.answerDialog("Yes");
		pickDate(2030, 4, 12, "Cancel");
		assertTrue(DataModel.instance().tripPlanEntries().isEmpty());
		// Answering No adds the entry without a date, and after that the button is disabled.
		oButton.performClick();
		AppTestRunner.answerDialog("No");
		AppTestRunner.closeAlert();
		assertFalse(oButton.isEnabled());

		// Calling onClick directly reaches the view's handler even though the button is disabled,
		// which is the path that asks about adding another date.
		oPlace.onClick(oButton);
		assertEquals("This object is already in the trip plan, do you want to add it with another date?", AppTestRunner.answerDialog("No"));
		assertEquals(1, DataModel.instance().tripPlanEntries().size());
		oPlace.onClick(oButton);
		// The first Yes agrees to add again and the second agrees to pick a date, so after picking
		// day 13 there are two entries, one dated and one undated.
		AppTestRunner.answerDialog("Yes");
		AppTestRunner.answerDialog("Yes");
		pickDate(2030, 4, 13, "OK");
		AppTestRunner.closeAlert();
		// The dated copy is listed first under its header, the undated one after "-".
		assertEquals("[13/05/2030, Palazzo Te, -, Palazzo Te]", AppTestRunner.rows(openTripPlan(oMain)).toString());
	}

	/**
	 * Long press → Edit opens the picker at the entry's date: OK sets the picked date, Cancel
	 * keeps it (TripPlanView.java:239-242), "Set no date" clears it; Delete removes the entry.
	 */
	@Test
	public void editDateAndDelete()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		button(AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te")).performClick();
		AppTestRunner.answerDialog("Yes");
		pickDate(2030, 4, 12, "OK");
		AppTestRunner.closeAlert();
		DataModelObjectListView oList = openTripPlan(oMain);

		// Row 1 is the place, because row 0 is its date header.
		AppTestRunner.longPressRow(oList, 1, "Edit");
		// The picker must open on the entry's current day, 12.
		assertEquals(12, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
		// Month 5 is the sixth month and appears as 06.
		pickDate(2030, 5, 1, "OK");
		assertEquals("[01/06/2030, Palazzo Te]", AppTestRunner.rows(oList).toString());
		AppTestRunner.longPressRow(oList, 1, "Edit");
		pickDate(2030, 6, 1, "Cancel");
		// Dropping the caches and reopening the list shows that Cancel kept the stored date, not
		// only the row on screen.
		DataModel.instance().dropCaches();
		assertEquals("[01/06/2030, Palazzo Te]", AppTestRunner.rows(oList = openTripPlan(oMain)).toString());
		AppTestRunner.longPressRow(oList, 1, "Edit");
		// "Set no date" clears the date whatever the picker shows, moving the entry under "-".
		pickDate(2030, 6, 1, "Set no date");
		DataModel.instance().dropCaches();
		assertEquals("[-, Palazzo Te]", AppTestRunner.rows(oList = openTripPlan(oMain)).toString());

		AppTestRunner.longPressRow(oList, 1, "Delete");
		// Delete empties both the list on screen and the data model.
		assertEquals("[]", AppTestRunner.rows(oList).toString());
		assertTrue(DataModel.instance().tripPlanEntries().isEmpty());
	}

	/** Long press offers CheckIn, Edit and Delete; CheckIn opens the check-in screen for that place. */
	@Test
	public void checkInFromList()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		button(AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te")).performClick();
		AppTestRunner.answerDialog("No");
		AppTestRunner.closeAlert();
		// The long press picks CheckIn; the menu is still the latest alert afterwards, so its
		// items can be read.
		AppTestRunner.longPressRow(openTripPlan(oMain), 1, "CheckIn");

		assertEquals("[CheckIn, Edit, Delete]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		// CheckIn starts SecondaryActivity with the check-in startup action and hands the place
		// over through a static field.
		assertEquals(SecondaryActivity.class.getName(), shadowOf(oMain).getNextStartedActivity().getComponent().getClassName());
		assertEquals("checkin", Globals.SecondaryActivityStartupAction);
		assertEquals("Palazzo Te", Globals.CheckInViewStartupObject.title);
	}

	/** Sets the date on the showing date picker and taps the button. */
	private static void pickDate(int iYear, int iMonth, int iDay, String szButton)
	{
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(iYear, iMonth, iDay);
		// Only the picker's date is set beforehand; the named button decides whether that date is
		// used.
		AppTestRunner.answerDialog(szButton);
	}

	private static DataModelObjectListView openTripPlan(MainActivity oMain)
	{
		AppTestRunner.tapToolbar(oMain, 7);
		// idle runs pending main-looper work, so the Trip Plan view is in the window before it is
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		List<TripPlanView> l = AppTestRunner.findViews(oMain.getWindow().getDecorView(), TripPlanView.class);
		// The last TripPlanView found is the one on top when an earlier one is still attached.
		return AppTestRunner.findViews(l.get(l.size() - 1), DataModelObjectListView.class).get(0);
	}

	/** The place's trip plan button, the third of ObjectView's toolbar. */
	private static View button(ObjectView oPlace)
	{
		return AppTestRunner.findViews(oPlace, MultiImageButton.class).get(2);
	}
}
