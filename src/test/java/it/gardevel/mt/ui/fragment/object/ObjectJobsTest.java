/*
 * Exercises a place's details screen, reached through the runner's openPlace helper. It covers the
 * images and the HTML body, the links handled by the web view client, the action-bar items, the
 * like button and the share button. Links and shares are checked on what the app hands to Android
 * or to FacebookDialog, through Robolectric shadows of the activity, web view and package manager.
 * The like tests read counts back from the search list that stays under the details, and count
 * finished likes through a listener on the DataModel singleton.
 */
package it.gardevel.mt.ui.fragment.object;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.widget.FacebookDialog;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.search.SearchView;
import it.up.core.ui.control.MultiImageButton;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.view.listview.SimpleListViewItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ObjectJobsTest
{
	/**
	 * Job 7: a tapped search result opens its details: the images pager, title, texts, address,
	 * phone, mail and web links; a tapped link opens its intent.
	 */
	@Test
	public void placeDetailsShowImagesTextsAndLinks()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te");

		List<RemoteImageView> aImages = AppTestRunner.findViews(oPlace, RemoteImageView.class);
		// Each remote image starts as the placeholder drawable; the wait ends for each once its
		// drawable comes from a different resource.
		assertEquals(2, aImages.size());
		for (RemoteImageView v : aImages)
			AppTestRunner.waitUntil(() -> shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.object_view_image_placeholder);

		WebView oWeb = AppTestRunner.findViews(oPlace, WebView.class).get(0);
		// The body is loaded as data with a base URL, so the test reads the last such load rather
		// than a page URL.
		String szHtml = shadowOf(oWeb).getLastLoadDataWithBaseURL().data;
		assertTrue(szHtml.contains("<h1>Palazzo Te</h1>"));
		assertTrue(szHtml.contains("Giulio Romano's villa with the Chamber of the Giants."));
		assertTrue(szHtml.contains("Viale Te 13, Mantova"));
		// The two phone numbers are joined by ", ", and each is a tel: link whose href and text
		// are the same number.
		assertTrue(szHtml.contains("<a href='tel:+39 0376 360201'>+39 0376 360201</a>, <a href='tel:+39 0376 220201'>"));
		assertTrue(szHtml.contains("<a href='mailto:info@museo201.example'>"));
		assertTrue(szHtml.contains("<a href='http://www.museo201.example'>"));
		assertTrue(szHtml.contains("9:00-18:30"));

		for (String szLink : new String[] {"tel:+39 0376 360201", "mailto:info@museo201.example", "http://www.museo201.example"})
		{
			// A true return means the client handled the link itself instead of the web view
			// navigating; the intent it started must be ACTION_VIEW carrying exactly the link
			// string.
			assertTrue(shadowOf(oWeb).getWebViewClient().shouldOverrideUrlLoading(oWeb, szLink));
			Intent oIntent = shadowOf(oMain).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
			assertEquals(szLink, oIntent.getDataString());
		}
	}

	/** A link that no app on the device can open is dropped and the page stays. */
	@Test
	public void linkNoAppCanOpenIsIgnored()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te");
		// With checkActivities(true), Robolectric refuses to start an activity that no installed
		// package resolves, so the http link has nowhere to go.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		WebView oWeb = AppTestRunner.findViews(oPlace, WebView.class).get(0);
		assertTrue(shadowOf(oWeb).getWebViewClient().shouldOverrideUrlLoading(oWeb, "http://www.museo201.example"));
		// The client still returns true, so the page stays, and no activity is recorded as
		// started.
		assertNull(shadowOf(oMain).getNextStartedActivity());
	}

	/** The details' action bar offers Map only for a place with coordinates. */
	@Test
	public void mapItemOnlyWithCoordinates()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te");
		assertTrue(menuTitles(oMain).contains("Map"));

		// The second place opens over the first within the same activity; menuTitles idles first
		// so the menu reflects the new screen.
		AppTestRunner.openPlace(oMain, "Things to Do", "Concerts around the province");
		assertFalse(menuTitles(oMain).contains("Map"));
	}

	/**
	 * Job 8: Like sends the like, the icon turns active and the search list's count follows; a
	 * second like from the same device is refused by the server ("duplicated like"), which the app
	 * takes as done: no error, the icon stays active and the count stays.
	 */
	@Test
	public void likeTurnsIconActiveAndListCountFollows()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Ducal Palace");
		int iLikes = likesInList(oMain, "Ducal Palace");
		// Index 5 among the MultiImageButtons is the like button and index 4 is share; both depend
		// on the layout order of the details.
		MultiImageButton oLike = AppTestRunner.findViews(oPlace, MultiImageButton.class).get(5);
		assertEquals(R.drawable.icon_like_normal, shadowOf(oLike.getDrawable()).getCreatedFromResId());

		oLike.performClick();
		// The button is disabled while the like request is out; becoming enabled again means the
		// reply was handled.
		AppTestRunner.waitUntil(oLike::isEnabled);
		assertEquals(R.drawable.icon_like_active, shadowOf(oLike.getDrawable()).getCreatedFromResId());
		assertEquals(iLikes + 1, likesInList(oMain, "Ducal Palace"));

		oLike.performClick();
		AppTestRunner.waitUntil(oLike::isEnabled);
		// getLatestAlertDialog can return null when no alert was ever built, hence the null check
		// before isShowing.
		AlertDialog oAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(oAlert != null && oAlert.isShowing());
		assertEquals(R.drawable.icon_like_active, shadowOf(oLike.getDrawable()).getCreatedFromResId());
		assertEquals(iLikes + 1, likesInList(oMain, "Ducal Palace"));
	}

	/** While a like is pending the button is disabled, and a further tap sends nothing. */
	@Test
	public void tapsWhileLikePendingAreIgnored()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Rotonda di San Lorenzo");
		// A one-element array lets the anonymous listener increment a count held by the enclosing
		// method.
		int[] aDone = {0};
		DataModel.instance().addOnLikePerformedListener(new DataModel.OnLikePerformedListener()
		{
			@Override
			public void onLikePerformed()
			{
				aDone[0]++;
			}
		});
		MultiImageButton oLike = AppTestRunner.findViews(oPlace, MultiImageButton.class).get(5);

		oLike.performClick();
		// The second tap lands while the button is disabled; a count of 1 after the wait shows
		// that only one like completed.
		assertFalse(oLike.isEnabled());
		oLike.performClick();
		AppTestRunner.waitUntil(oLike::isEnabled);
		assertEquals(1, aDone[0]);
	}

	/** Job 9: Share opens Facebook's share dialog with the place's title, text, image and link. */
	@Test
	public void shareOpensFacebookDialogWithThePlace()
	{
		// A package named com.facebook.katana must be installed for Share to build the dialog; the
		// next test shows the alert without it.
		installFacebookApp();
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Basilica of Sant'Andrea");

		AppTestRunner.findViews(oPlace, MultiImageButton.class).get(4).performClick();
		// lastShare is a static field holding the most recently built share dialog.
		FacebookDialog oShare = FacebookDialog.lastShare;
		assertEquals("Basilica of Sant'Andrea", oShare.getName());
		assertEquals("Masterpiece by Leon Battista Alberti.", oShare.getDescription());
		assertEquals("http://www.media-host.example/uploads/gallerie/attrazione.png", oShare.getPicture());
		assertEquals("http://www.travel-portal.example/index.php/risorse/scheda/id/203", oShare.getLink());
	}

	/** Without the Facebook app, Share says that it is needed and opens no dialog. */
	@Test
	public void shareWithoutFacebookAppShowsAlert()
	{
		// Cleared first because a dialog left by an earlier test would otherwise break the null
		// check at the end.
		FacebookDialog.lastShare = null;
		MainActivity oMain = AppTestRunner.startMainActivity();
		ObjectView oPlace = AppTestRunner.openPlace(oMain, "Places to Visit", "Basilica of Sant'Andrea");

		AppTestRunner.findViews(oPlace, MultiImageButton.class).get(4).performClick();
		assertTrue(AppTestRunner.closeAlert().contains("you need the Facebook application"));
		assertNull(FacebookDialog.lastShare);
	}

	// ------------------------------------------------------------------ helpers

	private static void installFacebookApp()
	{
		PackageInfo oFacebook = new PackageInfo();
		oFacebook.packageName = "com.facebook.katana";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(oFacebook);
	}

	private static List<String> menuTitles(MainActivity oMain)
	{
		// One second of main-looper time is run so that the options menu is rebuilt for the
		// current screen before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the action bar follows the screen
		Menu oMenu = shadowOf(oMain).getOptionsMenu();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < oMenu.size(); i++)
			l.add(String.valueOf(oMenu.getItem(i).getTitle()));
		return l;
	}

	/** The like count that the search list under the details shows for the place. */
	private static int likesInList(MainActivity oMain, String szTitle)
	{
		List<SearchView> aSearch = AppTestRunner.findViews(oMain.getWindow().getDecorView(), SearchView.class);
		// Several SearchViews can exist at once; the last one found is taken as the list under the
		// details.
		ListView oList = AppTestRunner.findViews(aSearch.get(aSearch.size() - 1), ListView.class).get(0);
		for (int i = 0; i < oList.getAdapter().getCount(); i++)
		{
			SimpleListViewItemView oRow = (SimpleListViewItemView) oList.getAdapter().getView(i, null, oList);
			if (szTitle.equals(oRow.upperLabel().getText()))
				return Integer.parseInt(oRow.lowerLabel().getText().replaceFirst("^\\[(\\d+) likes?.*", "$1"));
		}
		throw new AssertionError("No row shows " + szTitle);
	}
}
