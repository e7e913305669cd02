/*
 * Drives the Search screen end to end through the main activity under Robolectric. Each test opens
 * a search, mostly from an Explore category row, waits on the main looper for the list's pages,
 * and then checks rows, paging, keyword and category filters, Around Me sorting, the EuroVelo 8
 * selector and the Call Center action. The helpers chain: openExploreCategory taps Explore and a
 * row, then searchList polls for the newest SearchView and its first page, and row builds any
 * adapter position so rows off screen can be read. The phone-line tests change the shared
 * TelephonyManager shadow before the Search action bar is built.
 */
package it.gardevel.mt.ui.fragment.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.Globals;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.explore.ExploreView;
import it.gardevel.mt.ui.fragment.object.ObjectFragment;
import it.gardevel.mt.ui.fragment.object.ObjectView;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.view.listview.SimpleListViewItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobsTest
{
	/**
	 * Job 5: Explore's Food tile opens Search on "mangiare"; the rows show the server's places with
	 * like/check-in counts and thumbnails; scrolling to the end loads the next page up to the
	 * total; a tapped row opens its details.
	 */
	@Test
	public void exploreCategoryListsPlacesPagesAndOpensDetails()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ListView oList = openExploreCategory(oMain, 2);

		assertEquals(51, oList.getAdapter().getCount());   // the first 50 of 56, and a spinner row
		// getChildAt only returns laid-out children, so position 1 must be on screen; the same
		// view is the one clicked below, with position 1 and id 1 to match.
		SimpleListViewItemView oRow = (SimpleListViewItemView) oList.getChildAt(1);
		assertEquals("Osteria Del Portico", oRow.upperLabel().getText());
		assertEquals("[13 likes, 7 check-in] Tavern in Goito: risotto alla pilota & tortelli.", oRow.lowerLabel().getText());   // the server's HTML as plain text
		RemoteImageView oThumb = (RemoteImageView) oRow.imageView();
		// The thumbnail starts as the placeholder resource, so polling until its drawable comes
		// from elsewhere shows that the remote image arrived.
		AppTestRunner.waitUntil(() -> shadowOf(oThumb.getDrawable()).getCreatedFromResId() != R.drawable.data_object_view_thumbnail_placeholder);

		// Selecting position 50, the spinner row, brings the end of the list into view and starts
		// the next page; a count of exactly 56 then shows the spinner row is dropped once the
		// total is reached.
		oList.setSelection(50);
		AppTestRunner.waitUntil(() -> oList.getAdapter().getCount() == 56);
		assertEquals("Caffè La Loggia di Viadana", row(oList, 55).upperLabel().getText());   // an HTML entity from the server decoded

		oList.performItemClick(oRow, 1, 1);
		// The details open asynchronously after the click, so the test polls for an ObjectView
		// anywhere in the window.
		AppTestRunner.waitUntil(() -> !AppTestRunner.findViews(oMain.getWindow().getDecorView(), ObjectView.class).isEmpty());
		// The last attached fragment is the one on top, so its object must be the tapped row's
		// place.
		assertEquals("Osteria Del Portico", ((ObjectFragment) oMain.attachedFragments().get(oMain.attachedFragments().size() - 1)).m_oObject.title);
	}

	/**
	 * Keywords submitted with the keyboard's Search narrow the list (split into alternatives); an
	 * emptied keyword field means no keyword filter; a category chosen in Filters narrows it.
	 */
	@Test
	public void keywordsAndFiltersNarrowTheList()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ListView oList = openExploreCategory(oMain, 1);   // Places to Visit: "attrazioni"
		assertEquals(16, oList.getAdapter().getCount());

		// The first EditText in the window is taken as the keyword field.
		EditText oKeywords = AppTestRunner.findViews(oMain.getWindow().getDecorView(), EditText.class).get(0);
		oKeywords.setText("theatre, museum");
		// onEditorAction with IME_ACTION_SEARCH stands for the keyboard's Search key, which is
		// what submits the keywords.
		oKeywords.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The two comma-separated keywords act as alternatives, so the 16 attractions shrink to
		// the 2 rows matching either word.
		AppTestRunner.waitUntil(() -> oList.getAdapter().getCount() == 2);
		assertEquals("Teatro all'Antica", row(oList, 0).upperLabel().getText());
		assertEquals("International Red Cross Museum", row(oList, 1).upperLabel().getText());

		// An empty field submitted the same way must bring back all 16 rows.
		oKeywords.setText("");
		oKeywords.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppTestRunner.waitUntil(() -> oList.getAdapter().getCount() == 16);

		AppTestRunner.clickText(oMain, "Filters");
		// The Filters dialog is the latest dialog Robolectric recorded, and it must be a
		// SearchCategoryDialog.
		AlertDialog oDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(oDialog instanceof SearchCategoryDialog);
		AppTestRunner.findViews(oDialog.getWindow().getDecorView(), Spinner.class).get(0).setSelection(4);   // Tourist Services
		oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idleFor advances the main looper's clock by 200 ms, so tasks posted with a short delay
		// after the positive button run before the count is polled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AppTestRunner.waitUntil(() -> oList.getAdapter().getCount() == 2);
		assertEquals("Mantua radio taxi", row(oList, 0).upperLabel().getText());
	}

	/** Around Me sorts by the distance from the device's position; without a fix the list stays unsorted. */
	@Test
	public void aroundMeSortsByDistanceOnlyWithAFix()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ListView oList = openExploreCategory(oMain, 1);
		// Palazzo Te heads the unsorted list; the same first row after the first toggle shows
		// nothing was sorted without a location.
		assertEquals("Palazzo Te", row(oList, 0).upperLabel().getText());
		Switch oAroundMe = AppTestRunner.findViews(oMain.getWindow().getDecorView(), Switch.class).get(0);

		// The first click turns Around Me on while no location is set; the search still runs
		// behind a progress dialog, and the test waits until that dialog hides.
		oAroundMe.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Dialog oProgress = ShadowDialog.getLatestDialog();   // "Search in progress..."
		AppTestRunner.waitUntil(() -> !oProgress.isShowing());
		assertEquals("Palazzo Te", row(oList, 0).upperLabel().getText());

		// With a location set, two clicks turn the switch off and on again, so the search reruns
		// with the fix.
		AppTestRunner.setLocation(44.9992, 10.4897);   // Sabbioneta
		oAroundMe.performClick();
		oAroundMe.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Sorted nearest first: the first two rows are the places closest to the set position, and
		// row 15, the last of the 16, is the farthest.
		AppTestRunner.waitUntil(() -> row(oList, 0).upperLabel().getText().equals("Teatro all'Antica"));
		assertEquals("Palazzo Giardino", row(oList, 1).upperLabel().getText());
		assertEquals("International Red Cross Museum", row(oList, 15).upperLabel().getText());
	}

	/** On The Road's Sight Seeing shows the EuroVelo 8 selector; choosing it narrows the itineraries. */
	@Test
	public void euroVelo8SelectorFiltersItineraries()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		// Toolbar index 8 opens On The Road, whose Sight Seeing item leads to a search with 4
		// itineraries.
		AppTestRunner.tapToolbar(oMain, 8);
		AppTestRunner.clickText(oMain, "Sight Seeing");
		ListView oList = searchList(oMain);
		assertEquals(4, oList.getAdapter().getCount());

		// Tapping the EuroVelo 8 selector reruns the search, leaving the 2 itineraries whose
		// titles start with that name.
		AppTestRunner.clickText(oMain, "EuroVelo 8");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AppTestRunner.waitUntil(() -> oList.getAdapter().getCount() == 2);
		assertTrue(row(oList, 0).upperLabel().getText().startsWith("EuroVelo 8"));
		assertTrue(row(oList, 1).upperLabel().getText().startsWith("EuroVelo 8"));
	}

	/** Job 6: Call Center in Search's action bar asks, then Call dials the call centre. */
	@Test
	public void callCenterAsksThenDials()
	{
		// The phone line has to exist before the Search action bar is built, or no Call Center
		// item is added.
		givePhoneLine();
		MainActivity oMain = AppTestRunner.startMainActivity();
		openExploreCategory(oMain, 1);

		// The action bar is filled after the search opens, so the item is polled for instead of
		// looked up once.
		AppTestRunner.waitUntil(() -> !find(oMain, "Call Center").isEmpty());
		find(oMain, "Call Center").get(0).performClick();
		AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message has to contain the same number that the call intent dials.
		assertTrue(shadowOf(oDialog).getMessage().toString().contains(Globals.callCenterNumber()));
		oDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs the main looper, so the activity start posted by the button is recorded before
		// getNextStartedActivity reads it.
		shadowOf(Looper.getMainLooper()).idle();

		Intent oIntent = shadowOf(oMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, oIntent.getAction());
		assertEquals("tel:" + Globals.callCenterNumber(), oIntent.getDataString());
	}

	/** The Call Center item is hidden on a device without a phone line; Cancel places no call. */
	@Test
	public void callCenterHiddenWithoutPhoneLineAndCancelIgnored()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		openExploreCategory(oMain, 1);
		// The Map item proves the action bar has been built, so a missing Call Center item is a
		// real absence and not a bar still being filled.
		AppTestRunner.waitUntil(() -> !find(oMain, "Map").isEmpty());   // the action bar is up to date
		assertTrue(find(oMain, "Call Center").isEmpty());

		givePhoneLine();
		// Opening the category again makes a new Search build its action bar now that a phone line
		// exists.
		openExploreCategory(oMain, 1);
		AppTestRunner.waitUntil(() -> !find(oMain, "Call Center").isEmpty());
		find(oMain, "Call Center").get(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No activity was started, so Cancel dialed nothing.
		assertNull(shadowOf(oMain).getNextStartedActivity());
	}

	/**
	 * Gives the shadow TelephonyManager a line number and a GSM phone type, the state the Call
	 * Center tests treat as a device with a phone line; the service is application-wide, so every
	 * later lookup in the same test sees it.
	 */
	private static void givePhoneLine()
	{
		TelephonyManager oTelephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(oTelephony).setLine1Number("+393331234567");
		shadowOf(oTelephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	// ------------------------------------------------------------------ helpers

	/** Views showing the text, or an action bar item with that title (its icon only shows it as description). */
	static List<View> find(MainActivity oMain, String szText)
	{
		ArrayList<View> l = new ArrayList<View>();
		oMain.getWindow().getDecorView().findViewsWithText(l, szText, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return l;
	}

	static SimpleListViewItemView row(ListView oList, int i)
	{
		// A null convertView makes the adapter build a fresh row for any position, so rows off
		// screen, which getChildAt cannot reach, can still be read.
		return (SimpleListViewItemView) oList.getAdapter().getView(i, null, oList);
	}

	/** Taps the toolbar's Explore, then the category row, and waits for the search's first page. */
	static ListView openExploreCategory(MainActivity oMain, int iRow)
	{
		// Toolbar index 6 opens Explore.
		AppTestRunner.tapToolbar(oMain, 6);
		// The category list is the first ListView inside the first ExploreView.
		ListView oExplore = AppTestRunner.findViews(AppTestRunner.findViews(oMain.getWindow().getDecorView(), ExploreView.class).get(0), ListView.class).get(0);
		// iRow serves as child index, position and id alike, so it must be a row that is currently
		// laid out.
		oExplore.performItemClick(oExplore.getChildAt(iRow), iRow, iRow);
		return searchList(oMain);
	}

	/** The list of the search on top, once its first page is in. */
	static ListView searchList(MainActivity oMain)
	{
		// Waits for a SearchView to appear, then takes the last one found, which is the search on
		// top when earlier searches stay in the hierarchy.
		AppTestRunner.waitUntil(() -> !AppTestRunner.findViews(oMain.getWindow().getDecorView(), SearchView.class).isEmpty());
		List<SearchView> l = AppTestRunner.findViews(oMain.getWindow().getDecorView(), SearchView.class);
		ListView oList = AppTestRunner.findViews(l.get(l.size() - 1), ListView.class).get(0);
		// A nonzero count means the first page has arrived, so every caller starts from a loaded
		// list.
		AppTestRunner.waitUntil(() -> oList.getAdapter().getCount() > 0);
		return oList;
	}
}
