/*
 * Exercises the travel diary from the launcher's toolbar. Entries are added either straight into
 * DataModel or through the manage dialog's tiles and the note editor. They are then checked
 * through the pager of day pages, each entry's texts, the page arrows and the Delete confirmation.
 * The online-diary tests log in or out on LoginActivity and call
 * DiaryView.onDiaryManageDialogButtonClicked with the action names. They check the stored url key,
 * the browser intent, and the server's answer after the diary is destroyed. Dates are built in
 * local time with months from 0, and the main looper is idled after taps so posted UI work is done
 * before views are read.
 */
package it.gardevel.mt.ui.fragment.diary;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.Globals;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.internal.OnlineDiaryManager;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.ui.activity.login.LoginActivity;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.control.MultiImageButton;
import it.up.core.ui.control.ThumbnailImageView;
import it.up.core.utils.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 23 and 24: the travel diary in Memories → Diary (a page per day, notes, delete) and the
 * online diary (created with the Facebook user, viewed in the browser, destroyed).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DiaryJobsTest
{
	@Test
	public void keepDiary() throws Exception
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		// An earlier day's check-in, as the check-in leaves it: place title, photo and note
		DataModelDiaryEntry e = entry(day(2024, 4, 12, 10, 30), "Palazzo Te", "Chamber of the Giants");
		// A single-colour PNG, checked later through the thumbnail's pixels.
		e.photoPath = photo(oMain).getAbsolutePath();
		DataModel.instance().addDiaryEntry(e);

		DiaryView oDiary = openDiary(oMain);
		// The Manage menu item opens the manage dialog whose tiles tile() taps.
		oDiary.onMenuItemClick(AppTestRunner.menuItem(oMain, "Manage"));
		tile("addNote");
		typeNote("Lovely day", "OK");

		ViewPager oPager = AppTestRunner.findViews(oDiary, ViewPager.class).get(0);
		// Two pages: the earlier day, and the day of the note just added.
		assertEquals(2, oPager.getAdapter().getCount());
		assertEquals(0, oPager.getCurrentItem());
		DiaryPageView oEarlier = page(oDiary, e.dateTime), oToday = page(oDiary, noteDay());
		assertEquals("10:30 |Palazzo Te|Chamber of the Giants|Delete", entryTexts(oEarlier));
		ThumbnailImageView oThumbnail = AppTestRunner.findViews(oEarlier, ThumbnailImageView.class).get(0);
		// The thumbnail loads asynchronously. Pixel (1,1) having the photo's own colour shows that
		// the file was decoded, not a placeholder.
		AppTestRunner.waitUntil(() -> oThumbnail.getDrawable() instanceof BitmapDrawable
			&& ((BitmapDrawable) oThumbnail.getDrawable()).getBitmap().getPixel(1, 1) == 0xff3366aa);
		// The new note's time is the current clock, so a pattern matches any "HH:MM " followed by
		// an empty title.
		assertTrue(entryTexts(oToday), entryTexts(oToday).matches("\\d\\d:\\d\\d \\|\\|Lovely day\\|Delete"));
		// The first page has only its right arrow enabled, and the last page only its left.
		assertEquals("[false, true]", arrows(oEarlier));
		assertEquals("[true, false]", arrows(oToday));

		arrow(oEarlier, 1).performClick();
		assertEquals(1, oPager.getCurrentItem());
		// A swipe with bToNext false drags left to right, back to the earlier page.
		swipe(oPager, false);
		assertEquals(0, oPager.getCurrentItem());
	}

	/**
	 * The empty diary's "Add an Item" opens the same four tiles; the note editor's Cancel adds
	 * nothing, and OK adds even an empty note (DiaryView.java:527); "Add Check-in" starts the
	 * check-in search.
	 */
	@Test
	public void manageTilesAndNoteEditor()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		DiaryView oDiary = openDiary(oMain);
		AppTestRunner.clickText(oMain, "Add an Item");
		assertEquals("[addNote, checkin, importPhoto, takePhoto]", tiles().toString());
		tile("addNote");
		typeNote("Not kept", "Cancel");
		// Cancel writes nothing, so there are still no diary days.
		assertTrue(DataModel.instance().diaryDates().isEmpty());

		AppTestRunner.clickText(oMain, "Add an Item");
		tile("addNote");
		// OK with empty text still writes an entry.
		typeNote("", "OK");
		assertEquals(1, DataModel.instance().diaryEntriesForDate(noteDay()).size());
		// Nothing between the separators before Delete means the note and title are both empty.
		assertTrue(entryTexts(page(oDiary, noteDay())).endsWith("||Delete"));

		oDiary.onMenuItemClick(AppTestRunner.menuItem(oMain, "Manage"));
		tile("checkin");
		assertEquals(SecondaryActivity.class.getName(), shadowOf(oMain).getNextStartedActivity().getComponent().getClassName());
		// The checkin tile starts the place search rather than a check-in.
		assertEquals("checkin_search", Globals.SecondaryActivityStartupAction);
	}

	/**
	 * Delete asks first (DiaryEntryView.java:210-213): No keeps the entry, Yes removes it; the
	 * last entry of a day takes its page away and the diary shows the nearest day.
	 */
	@Test
	public void deleteAsksThenRemoves()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		Date dtEarlier = day(2024, 4, 9, 9, 0), dtDay = day(2024, 4, 12, 9, 0);
		DataModel.instance().addDiaryEntry(entry(dtEarlier, "", "Earlier"));
		DataModel.instance().addDiaryEntry(entry(dtDay, "", "First"));
		DataModel.instance().addDiaryEntry(entry(day(2024, 4, 12, 9, 5), "", "Second"));
		DiaryView oDiary = openDiary(oMain);
		ViewPager oPager = AppTestRunner.findViews(oDiary, ViewPager.class).get(0);
		// With entries on two days, the pager opens on page 1, the later day.
		assertEquals(1, oPager.getCurrentItem());

		delete(page(oDiary, dtDay), 0);
		// answerDialog returns the dialog's message and presses the named button.
		assertEquals("Do you really want to delete this entry?", AppTestRunner.answerDialog("No"));
		assertEquals(2, DataModel.instance().diaryEntriesForDate(dtDay).size());
		delete(page(oDiary, dtDay), 0);
		AppTestRunner.answerDialog("Yes");
		// After the first entry is deleted, only the one at 09:05 remains on that page.
		assertEquals("09:05 ||Second|Delete", entryTexts(page(oDiary, dtDay)));

		delete(page(oDiary, dtDay), 0);
		AppTestRunner.answerDialog("Yes");
		assertEquals(1, oPager.getAdapter().getCount());
		assertEquals(0, oPager.getCurrentItem());
		// A day with no entries gives null, not an empty list.
		assertNull(DataModel.instance().diaryEntriesForDate(dtDay));
		assertEquals("09:00 ||Earlier|Delete", entryTexts(page(oDiary, dtEarlier)));
	}

	/**
	 * Job 24, through DiaryView.onDiaryManageDialogButtonClicked (the manage dialog offers no tile
	 * for it): with the Facebook user the server gives a url key, the browser opens the public
	 * diary with it, and destroying deletes it on the server and forgets it.
	 */
	@Test
	public void onlineDiary() throws Exception
	{
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTestRunner.clickText(oLogin, "Log in with Facebook");
		try
		{
			// Waits for the Facebook user before building MainActivity, since creating an online
			// diary needs it.
			AppTestRunner.waitUntil(() -> Globals.FacebookUser != null);
			MainActivity oMain = Robolectric.buildActivity(MainActivity.class, shadowOf(oLogin).getNextStartedActivity()).setup().get();
			AppTestRunner.waitUntil(() -> DataModel.instance().coverObject() != null);
			DiaryView oDiary = openDiary(oMain);

			oDiary.onDiaryManageDialogButtonClicked("createOnlineDiary");
			// The progress dialog shows right after the call, because the request runs
			// asynchronously.
			assertTrue(ShadowDialog.getLatestDialog().isShowing());   // progress
			AppTestRunner.waitUntil(() -> OnlineDiaryManager.instance().hasOnlineDiary());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// The key is stored in the default shared preferences under "onlineDiaryUrlKey".
			String szKey = PreferenceManager.getDefaultSharedPreferences(oMain).getString("onlineDiaryUrlKey", "");
			assertFalse(szKey.isEmpty());

			oDiary.onDiaryManageDialogButtonClicked("viewOnlineDiary");
			Intent oBrowser = shadowOf(oMain).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, oBrowser.getAction());
			// The browser address is built from the stored key.
			assertEquals("http://data.gardevel.example/diario/" + szKey, oBrowser.getDataString());

			oDiary.onDiaryManageDialogButtonClicked("destroyOnlineDiary");
			AppTestRunner.waitUntil(() -> !OnlineDiaryManager.instance().hasOnlineDiary());
			assertFalse(PreferenceManager.getDefaultSharedPreferences(oMain).contains("onlineDiaryUrlKey"));
			HttpURLConnection c = (HttpURLConnection) new URL("http://data.gardevel.example/api/diario/" + szKey + "/?token=" + DataModel.instance().gardevelServiceLoginToken()).openConnection();
			c.setRequestMethod("DELETE");
			// A DELETE sent straight to the server with the same key and token reports an unknown
			// diary, which shows that the app's destroy removed it there.
			assertTrue(new String(c.getInputStream().readAllBytes()).contains("unknown diary"));
		}
		finally
		{
			// Log out again on the launcher, as a user would, so that no Facebook session outlives the test
			LoginActivity oLogout = Robolectric.buildActivity(LoginActivity.class).setup().get();
			// Runs in finally so the static Facebook session does not carry into later tests, even
			// after a failure.
			AppTestRunner.clickText(oLogout, "Log out");
		}
	}

	/**
	 * Without a Facebook login creating is refused (OnlineDiaryManager.java:208, DiaryView.java:445);
	 * with no diary, viewing says so (DiaryView.java:505) and destroying has nothing to do.
	 */
	@Test
	public void onlineDiaryNeedsFacebookAndKey()
	{
		// No Facebook session: one left open elsewhere is closed on the launcher first
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ArrayList<View> oLogout = new ArrayList<>();
		oLogin.getWindow().getDecorView().findViewsWithText(oLogout, "Log out", View.FIND_VIEWS_WITH_TEXT);
		// The Log out button is found only if a session is open. Tapping it closes that session.
		if (!oLogout.isEmpty())
			oLogout.get(0).performClick();
		MainActivity oMain = AppTestRunner.startMainActivity();
		assertNull(Globals.FacebookUser);
		DiaryView oDiary = openDiary(oMain);

		oDiary.onDiaryManageDialogButtonClicked("createOnlineDiary");
		assertEquals("You must login with your facebook id to create an online diary.", AppTestRunner.closeAlert());
		// A refused create leaves the state NotCreated.
		assertEquals(OnlineDiaryManager.OnlineDiaryState.NotCreated, OnlineDiaryManager.instance().onlineDiaryState());

		oDiary.onDiaryManageDialogButtonClicked("viewOnlineDiary");
		assertEquals("Sorry, the online diary does not exist", AppTestRunner.closeAlert());
		assertNull(shadowOf(oMain).getNextStartedActivity());

		Dialog oLast = ShadowDialog.getLatestDialog();
		oDiary.onDiaryManageDialogButtonClicked("destroyOnlineDiary");
		// Destroying with no diary opens no dialog, so the latest dialog is still the same object.
		assertSame(oLast, ShadowDialog.getLatestDialog());
		assertEquals(OnlineDiaryManager.OnlineDiaryState.NotCreated, OnlineDiaryManager.instance().onlineDiaryState());
	}

	private static DiaryView openDiary(MainActivity oMain)
	{
		AppTestRunner.tapToolbar(oMain, 9);
		oMain.getWindow().getDecorView().findViewWithTag("diary").performClick();
		idle();
		List<DiaryView> l = AppTestRunner.findViews(oMain.getWindow().getDecorView(), DiaryView.class);
		// Takes the last DiaryView in tree order, the most recently added one.
		return l.get(l.size() - 1);
	}

	/** The tags of the showing manage dialog's tiles. */
	private static List<String> tiles()
	{
		ArrayList<String> l = new ArrayList<>();
		// Tiles are the views that carry both a tag and a click listener, listed in tree order.
		for (View v : AppTestRunner.findViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class))
			if (v.getTag() != null && v.hasOnClickListeners())
				l.add(v.getTag().toString());
		return l;
	}

	private static void tile(String szTag)
	{
		Dialog oDialog = ShadowDialog.getLatestDialog();
		// Fails when the latest dialog is not the manage dialog, for example when the menu or
		// button opened nothing.
		assertTrue(oDialog instanceof DiaryManageDialog);
		oDialog.getWindow().getDecorView().findViewWithTag(szTag).performClick();
		idle();
	}

	private static void typeNote(String szText, String szButton)
	{
		Dialog oEditor = ShadowDialog.getLatestDialog();
		AppTestRunner.findViews(oEditor.getWindow().getDecorView(), EditText.class).get(0).setText(szText);
		AppTestRunner.answerDialog(szButton);
	}

	private static DiaryPageView page(DiaryView oDiary, Date dtDay)
	{
		// Pages are matched by calendar day, ignoring the time. An AssertionError is thrown if no
		// page has that day.
		for (DiaryPageView p : AppTestRunner.findViews(oDiary, DiaryPageView.class))
			if (DateTimeUtils.isSameDay(p.date(), dtDay))
				return p;
		throw new AssertionError("No page for " + dtDay);
	}

	/** The texts of a page's entries, in order (time, title, note, Delete of each), joined by '|'. */
	private static String entryTexts(DiaryPageView oPage)
	{
		ArrayList<String> l = new ArrayList<>();
		for (DiaryEntryView oEntry : AppTestRunner.findViews(oPage, DiaryEntryView.class))
			for (View v : AppTestRunner.findViews(oEntry, View.class))
				if (v instanceof EllipsizingLabel)
					l.add(((EllipsizingLabel) v).getText());
				else if (v instanceof TextView)
					l.add(((TextView) v).getText().toString());
		return String.join("|", l);
	}

	private static MultiImageButton arrow(DiaryPageView oPage, int i)
	{
		return AppTestRunner.findViews(oPage, MultiImageButton.class).get(i);
	}

	/** Whether the left and right arrows are enabled. */
	private static String arrows(DiaryPageView oPage)
	{
		return "[" + arrow(oPage, 0).isEnabled() + ", " + arrow(oPage, 1).isEnabled() + "]";
	}

	/** The Delete button of the page's entry. */
	private static void delete(DiaryPageView oPage, int iEntry)
	{
		DiaryEntryView oEntry = AppTestRunner.findViews(oPage, DiaryEntryView.class).get(iEntry);
		AppTestRunner.findViews(oEntry, android.widget.Button.class).get(0).performClick();
		idle();
	}

	private static DataModelDiaryEntry entry(Date dt, String szTitle, String szNote)
	{
		DataModelDiaryEntry e = new DataModelDiaryEntry();
		e.dataObjectType = "";
		e.dataObjectId = "";
		e.title = szTitle;
		e.note = szNote;
		e.photoPath = "";
		e.dateTime = dt;
		return e;
	}

	/** A local date and time; iMonth counts from 0 as in Calendar. */
	private static Date day(int iYear, int iMonth, int iDay, int iHour, int iMinute)
	{
		// GregorianCalendar uses the default time zone, so these are local times.
		return new java.util.GregorianCalendar(iYear, iMonth, iDay, iHour, iMinute).getTime();
	}

	/** The day of the note added through the editor: the latest diary day. */
	private static Date noteDay()
	{
		List<String> l = DataModel.instance().diaryDates();
		// diaryDates gives ISO-8601 date strings. The last one is taken as the latest day, which
		// relies on the list being in ascending order.
		return DateTimeUtils.stringToDate(l.get(l.size() - 1), DateTimeUtils.Format.FormatISO8601Date);
	}

	private static File photo(MainActivity oMain) throws Exception
	{
		File f = new File(oMain.getFilesDir(), "photo.png");
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// One colour everywhere, so the thumbnail check can test a single pixel.
		b.eraseColor(0xff3366aa);
		try (FileOutputStream o = new FileOutputStream(f))
		{
			// PNG is lossless, so the colour reads back exactly, as the pixel comparison requires.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	/** A horizontal drag across the pager, as a finger swipe. */
	private static void swipe(View v, boolean bToNext)
	{
		// The drag runs between 10% and 90% of the width at mid-height. With bToNext false it goes
		// left to right.
		float y = v.getHeight() / 2f, x0 = v.getWidth() * (bToNext ? 0.9f : 0.1f), x1 = v.getWidth() * (bToNext ? 0.1f : 0.9f);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Five moves 10 ms apart, then the up event at 60 ms, so the pager sees a fast drag rather
		// than a tap.
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y, 0));
		idle();
	}

	private static void idle()
	{
		// Runs the main looper's due tasks without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
