/*
 * Exercises the check-in screen from the launcher. A helper picks a place in the nearby search,
 * opens the check-in screen, takes a photo through the camera and the photo editor, and returns
 * the screen with its three buttons. The tests then save a note with a photo, share on Facebook
 * and Twitter, save without a place, walk the back chain between check-in and search, and check
 * the alerts shown when sharing cannot proceed. The Facebook session, the user, the last upload
 * and the location live in statics, so the before hook resets them. Every started activity's
 * result is handed back by hand with receiveResult.
 */
package it.gardevel.mt.ui.fragment.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Session;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.Globals;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelDiaryEntry;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.ui.activity.login.LoginActivity;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.photoedit.PhotoEditView;
import it.up.core.ui.control.SingleImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 and 22: check in at a place with a note and a photo; share the check-in photo. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckInJobsTest
{
	/**
	 * The place every test picks. Its title is also what the diary entry, the Facebook caption and
	 * the tweet text must carry.
	 */
	private static final String PLACE = "Trattoria Al Mincio";

	@Before
	public void loggedOut()
	{
		// The Facebook stand-in's session and the app's user are kept in statics
		Session.setActiveSession(null);
		Globals.FacebookUser = null;
		Request.lastUpload = null;
		// The nearby search lists PLACE only around a fix, so every test sets one first.
		AppTestRunner.setLocation(45.1564, 10.7914);
	}

	@Test
	public void checkInWithANoteAndAPhoto() throws Exception
	{
		SecondaryActivity oScreen = checkInScreenWithPhoto(AppTestRunner.startMainActivity());
		DataModelObject oPlace = Globals.LastSelectedObjectInSearchView;
		// Read before saving, so the later check can expect exactly one more check-in.
		int iCount = oPlace.checkInCount;

		AppTestRunner.clickText(oScreen, "Click to add a note");
		AlertDialog oEditor = ShadowAlertDialog.getLatestAlertDialog();
		// The first EditText of the editor dialog is taken as the note field.
		AppTestRunner.findViews(oEditor.getWindow().getDecorView(), EditText.class).get(0).setText("Tortelli by the river");
		oEditor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the note appears on the screen before findText looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(AppTestRunner.findText(oScreen, "Tortelli by the river"));

		buttons(oScreen).get(2).performClick();                     // Save
		// Save is disabled right after the tap, before the answer arrives, so a second tap cannot
		// send a second check-in.
		assertFalse(buttons(oScreen).get(2).isEnabled());           // while the check-in is sent
		// The screen finishes only once the check-in has been answered.
		AppTestRunner.waitUntil(oScreen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(oScreen).getResultCode());
		// Re-reading the place from DataModel shows that the new count was stored, not only shown.
		assertEquals(iCount + 1, DataModel.instance().findObject(oPlace.type, oPlace.id).checkInCount);

		// The diary entry, with the photo stamped with the date (white text at the top)
		List<DataModelDiaryEntry> aEntries = DataModel.instance().diaryEntriesForDate(new Date());
		assertEquals(1, aEntries.size());
		DataModelDiaryEntry e = aEntries.get(0);
		assertEquals(PLACE, e.title);
		assertEquals("Tortelli by the river", e.note);
		assertTrue(e.isCheckIn);
		// The edited photo file stays unstamped while the diary's photo is stamped, so the stamp
		// goes into a separate file.
		assertFalse(hasWhite(BitmapFactory.decodeFile(Globals.LastEditedPhotoFile.getAbsolutePath())));
		assertTrue(hasWhite(BitmapFactory.decodeFile(e.photoPath)));
	}

	@Test
	public void shareTheCheckInPhotoOnFacebookAndTwitter() throws Exception
	{
		// Logged in with Facebook at the launcher
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTestRunner.clickText(oLogin, "Log in with Facebook");
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class, shadowOf(oLogin).getNextStartedActivity()).setup().get();
		AppTestRunner.waitUntil(() -> DataModel.instance().coverObject() != null);
		assertNotNull(Globals.FacebookUser);
		SecondaryActivity oScreen = checkInScreenWithPhoto(oMain);

		buttons(oScreen).get(0).performClick();                     // Facebook
		AppTestRunner.waitUntil(() -> Request.lastUpload != null);
		// closeAlert returns the alert's message, which is compared exactly as the app spells it.
		assertEquals("Photo published succesfully", AppTestRunner.closeAlert());
		assertEquals(PLACE, Request.lastUpload.getParameters().getString("caption"));
		assertTrue(hasWhite(BitmapFactory.decodeFile(Request.lastUpload.getPhotoFile().getAbsolutePath())));

		// Twitter: a chooser of the Twitter apps alone, with the stamped photo and the title
		installShareApp("com.example.mail", "com.example.mail.ComposeActivity");
		installShareApp("com.twitter.android", "com.twitter.composer.ComposerActivity");
		buttons(oScreen).get(1).performClick();
		Intent oChooser = shadowOf(oScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, oChooser.getAction());
		Intent oTweet = oChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", oTweet.getPackage());
		assertEquals(PLACE, oTweet.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(hasWhite(BitmapFactory.decodeFile(((Uri) oTweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
		// No extra targets beyond the Twitter intent are offered in the chooser.
		assertEquals(0, oChooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}

	/**
	 * CheckInView.java:206-210: Save needs a place, a photo or a note, sharing needs a photo;
	 * :443: without a place, Save writes only the diary entry (no check-in is sent). The lists
	 * open the check-in screen through executeUntrackedCheckInAction; with no place given it asks
	 * for one, and the user backs out of that search.
	 */
	@Test
	public void saveNeedsSomethingToKeepAndWithoutAPlaceOnlyTheDiaryIsWritten()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		// With no place given, the check-in screen starts the place search for a result as soon as
		// it is set up.
		oMain.executeUntrackedCheckInAction(null, null);
		Intent oIntent = shadowOf(oMain).getNextStartedActivity();
		SecondaryActivity oScreen = Robolectric.buildActivity(SecondaryActivity.class, oIntent).setup().get();
		Intent oSearch = shadowOf(oScreen).getNextStartedActivityForResult().intent;
		assertEquals("checkin_search", Globals.SecondaryActivityStartupAction);
		// Cancelling the search leaves the screen open with no place, photo or note, so all three
		// buttons are off.
		shadowOf(oScreen).receiveResult(oSearch, Activity.RESULT_CANCELED, null);
		for (ImageButton b : buttons(oScreen))
			assertFalse(b.isEnabled());

		AppTestRunner.clickText(oScreen, "Click to add a note");
		AlertDialog oEditor = ShadowAlertDialog.getLatestAlertDialog();
		AppTestRunner.findViews(oEditor.getWindow().getDecorView(), EditText.class).get(0).setText("A quiet evening");
		oEditor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A note alone enables Save but neither share button, because sharing needs a photo.
		assertFalse(buttons(oScreen).get(0).isEnabled());
		assertFalse(buttons(oScreen).get(1).isEnabled());
		assertTrue(buttons(oScreen).get(2).isEnabled());

		buttons(oScreen).get(2).performClick();
		// Checked right after the click without waiting, since no request is made.
		assertTrue(oScreen.isFinishing());      // at once: nothing is sent
		DataModelDiaryEntry e = DataModel.instance().diaryEntriesForDate(new Date()).get(0);
		// Empty strings here mean no place and no photo are linked to the entry.
		assertEquals("", e.dataObjectId);
		assertEquals("A quiet evening", e.note);
		assertEquals("", e.photoPath);
	}

	/**
	 * MainActivity.java:425: backing out of the check-in screen reopens the search of places;
	 * backing out of that search ends the chain.
	 */
	@Test
	public void backFromTheCheckInReopensTheSearchAndBackFromTheSearchEndsIt()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		// Toolbar index 1 is the check-in entry, which first opens the place search.
		AppTestRunner.tapToolbar(oMain, 1);
		Intent oSearch = pickPlace(oMain);
		Intent oCheckIn = shadowOf(oMain).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(SecondaryActivity.class, oCheckIn).setup();
		assertEquals("checkin", Globals.SecondaryActivityStartupAction);

		// Cancelling the check-in screen makes MainActivity start the search again.
		shadowOf(oMain).receiveResult(oCheckIn, Activity.RESULT_CANCELED, null);
		oSearch = shadowOf(oMain).getNextStartedActivityForResult().intent;
		assertEquals("checkin_search", Globals.SecondaryActivityStartupAction);

		shadowOf(oMain).receiveResult(oSearch, Activity.RESULT_CANCELED, null);
		// Cancelling that search starts nothing more.
		assertNull(shadowOf(oMain).getNextStartedActivityForResult());
	}

	/**
	 * BaseActivityLevel3WithFacebookSupport.java:282: not logged in, Facebook gives its alert;
	 * CheckInView.java:369 (and :424): with no Twitter app, Twitter gives its alert.
	 */
	@Test
	public void sharingNeedsAFacebookLoginAndATwitterApp() throws Exception
	{
		SecondaryActivity oScreen = checkInScreenWithPhoto(AppTestRunner.startMainActivity());

		buttons(oScreen).get(0).performClick();
		assertEquals("Please login with the Facebook account to share items on Facebook.", AppTestRunner.closeAlert());
		assertNull(Request.lastUpload);

		// Clears earlier starts, so the final assertNull sees only what the Twitter taps might
		// start.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		buttons(oScreen).get(1).performClick();
		assertEquals("Sorry, you need the Twitter application to share photos on Twitter", AppTestRunner.closeAlert());
		// An ACTION_SEND app that is not Twitter still leads to the same alert.
		installShareApp("com.example.mail", "com.example.mail.ComposeActivity");
		buttons(oScreen).get(1).performClick();
		assertEquals("Sorry, you need the Twitter application to share photos on Twitter", AppTestRunner.closeAlert());
		assertNull(shadowOf(oScreen).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Toolbar centre → Check-in, the place picked among the nearby ones, then on the check-in
	 * screen a tap on the photo: the camera and the photo edit screen (saved as it is).
	 */
	private static SecondaryActivity checkInScreenWithPhoto(MainActivity oMain) throws Exception
	{
		// A camera must be installed before the photo tap, or there is nothing to take the
		// picture.
		AppTestRunner.installCamera();
		AppTestRunner.tapToolbar(oMain, 1);
		pickPlace(oMain);
		Intent oCheckIn = shadowOf(oMain).getNextStartedActivityForResult().intent;
		SecondaryActivity oScreen = Robolectric.buildActivity(SecondaryActivity.class, oCheckIn).setup().get();
		assertNotNull(AppTestRunner.findText(oScreen, PLACE));

		CheckInView oView = AppTestRunner.findViews(oScreen.getWindow().getDecorView(), CheckInView.class).get(0);
		// The first ImageView inside CheckInView is the photo slot.
		AppTestRunner.findViews(oView, ImageView.class).get(0).performClick();
		AppTestRunner.takePhoto(oScreen);
		Intent oEdit = shadowOf(oScreen).getNextStartedActivityForResult().intent;
		SecondaryActivity oEditor = Robolectric.buildActivity(SecondaryActivity.class, oEdit).setup().get();
		List<ImageButton> aEditButtons = AppTestRunner.findViews(AppTestRunner.findViews(oEditor.getWindow().getDecorView(), PhotoEditView.class).get(0), ImageButton.class);
		// The editor's last ImageButton is taken as its save, which keeps the photo as it is. Its
		// result code is then relayed to the check-in screen.
		aEditButtons.get(aEditButtons.size() - 1).performClick();
		shadowOf(oScreen).receiveResult(oEdit, shadowOf(oEditor).getResultCode(), null);
		// The Facebook button comes on once a photo is present, which shows the photo reached the
		// screen.
		assertTrue(buttons(oScreen).get(0).isEnabled());
		return oScreen;
	}

	/** In the search of nearby places that oFrom opened, picks PLACE; returns the search's intent. */
	private static Intent pickPlace(Activity oFrom)
	{
		Intent oSearch = shadowOf(oFrom).getNextStartedActivityForResult().intent;
		SecondaryActivity oSearcher = Robolectric.buildActivity(SecondaryActivity.class, oSearch).setup().get();
		// The nearby list fills asynchronously, so the test waits until PLACE is shown.
		AppTestRunner.waitUntil(() -> AppTestRunner.findText(oSearcher, PLACE) != null);
		AppTestRunner.clickText(oSearcher, PLACE);
		// No data intent is returned. The first test reads the chosen place from
		// Globals.LastSelectedObjectInSearchView instead.
		shadowOf(oFrom).receiveResult(oSearch, shadowOf(oSearcher).getResultCode(), null);
		return oSearch;
	}

	/** The check-in screen's buttons: 0 Facebook, 1 Twitter, 2 Save. */
	private static List<SingleImageButton> buttons(Activity oScreen)
	{
		// The index order relies on the buttons' order in the view tree.
		return AppTestRunner.findViews(oScreen.getWindow().getDecorView(), SingleImageButton.class);
	}

	/** An app of the host that takes JPEG photos through ACTION_SEND. */
	private static void installShareApp(String szPackage, String szActivity)
	{
		ResolveInfo oInfo = new ResolveInfo();
		oInfo.activityInfo = new ActivityInfo();
		oInfo.activityInfo.packageName = szPackage;
		oInfo.activityInfo.name = szActivity;
		// Registers the app for exactly this action and MIME type, so a query for ACTION_SEND with
		// image/jpeg returns it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), oInfo);
	}

	/** Whether the top band of the photo has white pixels (the date stamp; the test photo has none). */
	private static boolean hasWhite(Bitmap oBitmap)
	{
		// Scans the top eighth of the rows; for a photo 480 pixels high, that is rows 0 to 59.
		for (int y = 0; y < oBitmap.getHeight() / 8; y++)
			for (int x = 0; x < oBitmap.getWidth(); x++)
			{
				int c = oBitmap.getPixel(x, y);
				// Red, green and blue must each be above 235 of 255, so near-white pixels left by
				// compression still count.
				if (((c >> 16) & 0xff) > 235 && ((c >> 8) & 0xff) > 235 && (c & 0xff) > 235)
					return true;
			}
		return false;
	}
}
