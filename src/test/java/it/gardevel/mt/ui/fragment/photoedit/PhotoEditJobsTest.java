/*
 * Follows the photo chain across activities. The main activity launches the camera or the picker,
 * then the photo editor, then a nearby-place search, then the check-in screen. Each of these runs
 * in a SecondaryActivity that the test builds from the recorded intent, and its result is fed back
 * with receiveResult. Files passed between the steps are read from Globals statics. Each
 * getNextStartedActivityForResult consumes the next recorded launch, so a step's result must be
 * delivered before the next intent is read. The negative tests check that a cancel, a missing
 * camera or unreadable input leaves no launch, and an alert where expected.
 */
package it.gardevel.mt.ui.fragment.photoedit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.Globals;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.checkin.CheckInView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 20: take or import a photo, filter it, then pick a place and check in. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoEditJobsTest
{
	@Test
	public void takeAPhotoFilterItAndCheckIn() throws Exception
	{
		AppTestRunner.setLocation(45.1564, 10.7914);
		MainActivity oMain = AppTestRunner.startMainActivity();
		// The camera is installed after start; toolbar button 3 then finds it and takePhoto
		// answers its launch.
		AppTestRunner.installCamera();
		AppTestRunner.tapToolbar(oMain, 3);

		// The camera writes the photo into the file it was given
		AppTestRunner.takePhoto(oMain);

		// Photo edit: the photo and the filter thumbnails; a filter is chosen and saved
		ShadowActivity.IntentForResult oEdit = shadowOf(oMain).getNextStartedActivityForResult();
		SecondaryActivity oEditor = Robolectric.buildActivity(SecondaryActivity.class, oEdit.intent).setup().get();
		PhotoEditView oView = AppTestRunner.findViews(oEditor.getWindow().getDecorView(), PhotoEditView.class).get(0);
		List<ImageButton> aButtons = AppTestRunner.findViews(oView, ImageButton.class);
		// The last three ImageButtons are not filters, and the very last is Save; the 22 before
		// them are the filter thumbnails.
		List<ImageButton> aFilters = aButtons.subList(0, aButtons.size() - 3);
		assertEquals(22, aFilters.size());
		// Thumbnails are drawn later; the wait ends once every button holds a bitmap drawable.
		AppTestRunner.waitUntil(() -> aFilters.stream().allMatch(b -> b.getDrawable() instanceof BitmapDrawable));
		assertNotNull(((BitmapDrawable) AppTestRunner.findViews(oView, ImageView.class).get(0).getDrawable()).getBitmap());
		aFilters.get(17).performClick();                 // grayscale
		aButtons.get(aButtons.size() - 1).performClick(); // Save
		assertTrue(oEditor.isFinishing());
		// The saved edit is read from Globals.LastEditedPhotoFile and must be a 600 × 600 square.
		Bitmap oSaved = BitmapFactory.decodeFile(Globals.LastEditedPhotoFile.getAbsolutePath());
		assertEquals(600, oSaved.getWidth());
		assertEquals(600, oSaved.getHeight());
		int c = oSaved.getPixel(300, 300);
		// In an ARGB int, red is bits 16–23, green 8–15 and blue 0–7; grey needs all three equal,
		// as in 0xFF808080, where each is 0x80.
		assertTrue(((c >> 16) & 0xff) == (c & 0xff) && ((c >> 8) & 0xff) == (c & 0xff));

		// Then the nearby places; the chosen one opens the check-in screen with the photo
		shadowOf(oMain).receiveResult(oEdit.intent, shadowOf(oEditor).getResultCode(), null);
		ShadowActivity.IntentForResult oSearch = shadowOf(oMain).getNextStartedActivityForResult();
		SecondaryActivity oSearcher = Robolectric.buildActivity(SecondaryActivity.class, oSearch.intent).setup().get();
		AppTestRunner.waitUntil(() -> hasText(oSearcher, "Trattoria Al Mincio"));
		AppTestRunner.clickText(oSearcher, "Trattoria Al Mincio");
		// Choosing a row finishes the search activity; its result then leads the main activity to
		// the check-in screen.
		assertTrue(oSearcher.isFinishing());

		shadowOf(oMain).receiveResult(oSearch.intent, shadowOf(oSearcher).getResultCode(), null);
		ShadowActivity.IntentForResult oCheckIn = shadowOf(oMain).getNextStartedActivityForResult();
		SecondaryActivity oCheckInScreen = Robolectric.buildActivity(SecondaryActivity.class, oCheckIn.intent).setup().get();
		assertTrue(hasText(oCheckInScreen, "Trattoria Al Mincio"));
		CheckInView oCheckInView = AppTestRunner.findViews(oCheckInScreen.getWindow().getDecorView(), CheckInView.class).get(0);
		ImageView oPhoto = AppTestRunner.findViews(oCheckInView, ImageView.class).get(0);
		// The check-in photo has width 600, the edited square, not the camera original.
		assertEquals(600, ((BitmapDrawable) oPhoto.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void importAPhotoFromTheDiaryIntoTheSameChain() throws Exception
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ShadowActivity.IntentForResult oPicker = openImportPhoto(oMain);
		assertEquals(Intent.ACTION_CHOOSER, oPicker.intent.getAction());
		assertEquals("image/*", ((Intent) oPicker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// The picker gives a content URI of a real image file: the app keeps a PNG copy of it
		File oPicked = File.createTempFile("picked", ".jpg");
		AppTestRunner.writePhoto(oPicked);
		Uri oUri = Uri.parse("content://media/external/images/media/42");
		// The resolver serves this content URI by opening a fresh stream on the temp file; open
		// turns the checked exception into an assertion failure.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(oUri, () -> open(oPicked));
		shadowOf(oMain).receiveResult(oPicker.intent, Activity.RESULT_OK, new Intent().setData(oUri));
		File oCopy = Globals.PhotoEditViewStartupPhotoFile;
		assertTrue(oCopy.getName().endsWith(".png"));
		// The PNG copy keeps the picked image's width of 800, while the editor below shows a
		// 600-pixel square.
		assertEquals(800, BitmapFactory.decodeFile(oCopy.getAbsolutePath()).getWidth());

		// Photo edit shows the square photo; Save goes on to the search of nearby places
		ShadowActivity.IntentForResult oEdit = shadowOf(oMain).getNextStartedActivityForResult();
		SecondaryActivity oEditor = Robolectric.buildActivity(SecondaryActivity.class, oEdit.intent).setup().get();
		PhotoEditView oView = AppTestRunner.findViews(oEditor.getWindow().getDecorView(), PhotoEditView.class).get(0);
		assertEquals(600, ((BitmapDrawable) AppTestRunner.findViews(oView, ImageView.class).get(0).getDrawable()).getBitmap().getHeight());
		List<ImageButton> aButtons = AppTestRunner.findViews(oView, ImageButton.class);
		aButtons.get(aButtons.size() - 1).performClick();
		shadowOf(oMain).receiveResult(oEdit.intent, shadowOf(oEditor).getResultCode(), null);
		// After Save, the main activity sets the startup action to "checkin_search" before
		// launching the search.
		assertEquals("checkin_search", Globals.SecondaryActivityStartupAction);
		assertNotNull(shadowOf(oMain).getNextStartedActivityForResult());
	}

	/**
	 * BaseActivityLevel2WithSlaveActivityRelay.java:417: no camera app gives the alert and no
	 * camera is started; :125-129: a cancelled camera ends the chain.
	 */
	@Test
	public void withoutACameraOrWhenCancelledNoPhotoIsEdited() throws Exception
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		AppTestRunner.tapToolbar(oMain, 3);
		// With no camera installed, nothing is launched and the alert text names the problem.
		assertNull(shadowOf(oMain).getNextStartedActivityForResult());
		assertEquals("Sorry, could not find a suitable camera application component to take a picture", AppTestRunner.closeAlert());

		AppTestRunner.installCamera();
		AppTestRunner.tapToolbar(oMain, 3);
		ShadowActivity.IntentForResult oCamera = shadowOf(oMain).getNextStartedActivityForResult();
		shadowOf(oMain).receiveResult(oCamera.intent, Activity.RESULT_CANCELED, null);
		// A cancelled capture leaves LastCapturedPhotoFile null and starts no editor.
		assertNull(Globals.LastCapturedPhotoFile);
		assertNull(shadowOf(oMain).getNextStartedActivityForResult());
	}

	/**
	 * BaseActivityLevel2WithSlaveActivityRelay.java:136: a cancelled picker does nothing; :149 a
	 * file that can't be opened and :166 one that is no image give the alert, and no photo is
	 * edited.
	 */
	@Test
	public void aCancelledOrUnreadableImportEditsNoPhoto() throws Exception
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ShadowActivity.IntentForResult oPicker = openImportPhoto(oMain);
		shadowOf(oMain).receiveResult(oPicker.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(oMain).getNextStartedActivityForResult());
		// A cancelled picker adds no alert: the latest alert dialog is not showing.
		assertFalse(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());

		oPicker = openImportPhoto(oMain);
		// A file URI to a missing path can't be opened, giving the alert and no launch.
		shadowOf(oMain).receiveResult(oPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nonexistent/photo.jpg"))));
		assertEquals("Sorry, could load the photo file", AppTestRunner.closeAlert());
		assertNull(shadowOf(oMain).getNextStartedActivityForResult());

		File oText = File.createTempFile("notaphoto", ".txt");
		// A text file opens but is not decoded as an image, and gives the same message.
		java.nio.file.Files.writeString(oText.toPath(), "not an image");
		oPicker = openImportPhoto(oMain);
		shadowOf(oMain).receiveResult(oPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(oText)));
		assertEquals("Sorry, could load the photo file", AppTestRunner.closeAlert());
		assertNull(shadowOf(oMain).getNextStartedActivityForResult());
		assertNull(Globals.LastCapturedPhotoFile);
	}

	// ---------------------------------------------------------------- helpers

	/** Memories → Diary → "Add an Item" (the empty diary's button) → "Import Photo": the picker. */
	private static ShadowActivity.IntentForResult openImportPhoto(MainActivity oMain)
	{
		// The method navigates to the Diary only when it isn't already shown, so a repeated call
		// in one test reuses the screen.
		if (AppTestRunner.findViews(oMain.getWindow().getDecorView(), it.gardevel.mt.ui.fragment.diary.DiaryView.class).isEmpty())
		{
			AppTestRunner.tapToolbar(oMain, 9);
			AppTestRunner.clickText(oMain, "Diary");
		}
		AppTestRunner.clickText(oMain, "Add an Item");
		android.app.Dialog oDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		java.util.ArrayList<android.view.View> aFound = new java.util.ArrayList<>();
		// findViewsWithText returns the text view, and its parent is the clickable row that gets
		// the click.
		oDialog.getWindow().getDecorView().findViewsWithText(aFound, "Import Photo", android.view.View.FIND_VIEWS_WITH_TEXT);
		((android.view.View) aFound.get(0).getParent()).performClick();
		// Idling runs the posted click handling, so the picker launch is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(oMain).getNextStartedActivityForResult();
	}

	private static java.io.InputStream open(File oFile)
	{
		try
		{
			return new java.io.FileInputStream(oFile);
		}
		catch (java.io.FileNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	static boolean hasText(Activity oActivity, String szText)
	{
		// findText returns null when no view shows the text.
		return AppTestRunner.findText(oActivity, szText) != null;
	}
}
