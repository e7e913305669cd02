/*
 * Drives the cycle-tourist list from the launcher's toolbar. Routes load from the server and the
 * selector filters them to EuroVelo 8. Tapping a row downloads its GPX and opens a map with the
 * track, and the map's RoadBook item downloads a PDF and starts a viewer. Each step is
 * asynchronous, so the tests wait on the list count, on the progress dialog closing, or on the
 * next started activity. The third test points HTTP at a closed proxy port to make the list fail,
 * then checks that a later request still runs. Helpers require exactly one view of a class and
 * read the row labels.
 */
package it.gardevel.mt.ui.fragment.cyclotourism;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.PathOverlay;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.map.MapView;
import it.gardevel.mt.ui.view.AllOrEuroVelo8Selector;
import it.up.core.ui.control.RemoteImageView;
import it.up.core.ui.view.listview.SimpleListViewItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: On The Road → Cycle Tourist, the server's GPX routes on the map, and the road book. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CycloTourismJobsTest
{
	/**
	 * A path relative to the test's working directory, used to compare the downloaded PDF byte for
	 * byte with the server's file.
	 */
	private static final String PORTAL = "stubs/server/data/portal/";

	/**
	 * The list shows the server's three routes with title, description and photo; EuroVelo 8 asks
	 * for route type 2 and leaves its one route; tapping it draws the GPX track fitted on the map;
	 * RoadBook downloads the PDF and starts its viewer.
	 */
	@Test
	public void routeOnMapAndRoadBook() throws Exception
	{
		MainActivity oMain = startCycloTourism();
		CycloTourismListView oList = one(oMain, CycloTourismListView.class);
		// The count alone is not enough, because photos arrive after the rows. The test waits
		// until all three have replaced the placeholder.
		AppTestRunner.waitUntil(() -> oList.getCount() == 3 && rowsWithPhoto(oList) == 3);
		assertEquals("From Mantua to Sabbioneta|55 km between the Gonzaga towns.", row(oList, 0));
		assertEquals("EuroVelo 8: Mantua – Ostiglia|The Mediterranean route along the Mincio and the Po.", row(oList, 1));
		assertEquals("Mincio valleys loop|A loop in the park.", row(oList, 2));

		AllOrEuroVelo8Selector oSelector = one(oMain, AllOrEuroVelo8Selector.class);
		oSelector.findViewWithTag("EuroVelo8").performClick();
		AppTestRunner.waitUntil(() -> oList.getCount() == 1);
		// The chosen tab is drawn more opaque than the other.
		assertTrue(oSelector.findViewWithTag("EuroVelo8").getAlpha() > oSelector.findViewWithTag("All").getAlpha());
		assertEquals("EuroVelo 8: Mantua – Ostiglia|The Mediterranean route along the Mincio and the Po.", row(oList, 0));

		MapView oMap = tapRoute(oMain, oList, 0);
		assertNotNull(oMap);
		com.mapbox.mapboxsdk.views.MapView oMapBox = one(oMap, com.mapbox.mapboxsdk.views.MapView.class);
		List<PathOverlay> aPaths = oMapBox.getOverlayManager();
		assertEquals(1, aPaths.size());
		List<LatLng> aTrack = aPaths.get(0).getPoints();
		assertEquals(10, aTrack.size());
		assertEquals(45.1564, aTrack.get(0).getLatitude(), 1e-9);
		assertEquals(10.7914, aTrack.get(0).getLongitude(), 1e-9);
		// Starts from the opposite extremes, so the first point sets both the minimum and the
		// maximum.
		double dMinLat = 90, dMaxLat = -90, dMinLon = 180, dMaxLon = -180;
		for (LatLng p : aTrack)
		{
			dMinLat = Math.min(dMinLat, p.getLatitude());
			dMaxLat = Math.max(dMaxLat, p.getLatitude());
			dMinLon = Math.min(dMinLon, p.getLongitude());
			dMaxLon = Math.max(dMaxLon, p.getLongitude());
		}
		BoundingBox oShown = oMapBox.getBoundingBox();
		// Every track point must lie inside the shown box.
		assertTrue(oShown.getLatSouth() <= dMinLat && oShown.getLatNorth() >= dMaxLat);
		assertTrue(oShown.getLonWest() <= dMinLon && oShown.getLonEast() >= dMaxLon);
		// Fitted: one zoom step closer (half the span) would no longer hold the track
		assertTrue(dMaxLon - dMinLon > oShown.getLongitudeSpan() / 2 || dMaxLat - dMinLat > oShown.getLatitudeSpan() / 2);

		MenuItem oRoadBook = AppTestRunner.menuItem(oMain, "RoadBook");
		assertNotNull(oRoadBook);
		// Calls the map's handler directly instead of opening the options menu.
		oMap.onMenuItemClick(oRoadBook);
		AppTestRunner.waitUntil(() -> shadowOf(oMain).peekNextStartedActivity() != null);
		Intent oViewer = shadowOf(oMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oViewer.getAction());
		assertEquals("application/pdf", oViewer.getType());
		File oPdf = new File(oViewer.getData().getPath());
		// The PDF is saved in a folder named Download.
		assertTrue(oPdf.getParentFile().getPath().endsWith("Download"));
		assertArrayEquals(Files.readAllBytes(Paths.get(PORTAL + "pdf/eurovelo8-roadbook.pdf")), Files.readAllBytes(oPdf.toPath()));
	}

	/** A route whose GPX cannot be parsed opens no map; a route without a PDF opens its map without RoadBook. */
	@Test
	public void unreadableGpxAndRouteWithoutPdf()
	{
		MainActivity oMain = startCycloTourism();
		CycloTourismListView oList = one(oMain, CycloTourismListView.class);
		AppTestRunner.waitUntil(() -> oList.getCount() == 3);

		assertNull(tapRoute(oMain, oList, 2));    // "Mincio valleys loop": its GPX file is cut off
		// Only parsing fails. The cut-off GPX is still kept in the download cache.
		assertNotNull(DataModel.instance().cachedFileDownloader().cachedFile(oList.entries().get(2).gpxURL));    // downloaded all the same

		MapView oMap = tapRoute(oMain, oList, 0);    // "From Mantua to Sabbioneta": no "pdf"
		assertNotNull(oMap);
		assertEquals(1, one(oMap, com.mapbox.mapboxsdk.views.MapView.class).getOverlayManager().size());
		// The empty title finds the map's untitled locate item, which shows the map's menu is
		// present while RoadBook is not.
		assertNotNull(AppTestRunner.menuItem(oMain, ""));    // the map's own locate item
		assertNull(AppTestRunner.menuItem(oMain, "RoadBook"));
	}

	/** With no network the list's progress closes, and choosing EuroVelo 8 afterwards loads its route. */
	@Test
	public void failedListLetsNextRequestRun()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		String szPort = System.getProperty("http.proxyPort");
		// http.proxyPort is a JVM-wide property, so it is put back in finally, even if a wait
		// fails, to keep later requests working.
		System.setProperty("http.proxyPort", "1");    // nothing listens there
		try
		{
			AppTestRunner.tapToolbar(oMain, 8);
			oMain.getWindow().getDecorView().findViewWithTag("cycletourist").performClick();
			AppTestRunner.waitUntil(() -> views(oMain.getWindow().getDecorView(), CycloTourismListView.class).size() == 1);
			// The latest dialog right after the list opens is its progress dialog.
			Dialog oProgress = ShadowDialog.getLatestDialog();
			AppTestRunner.waitUntil(() -> !oProgress.isShowing());
		}
		finally
		{
			System.setProperty("http.proxyPort", szPort);
		}
		CycloTourismListView oList = one(oMain, CycloTourismListView.class);
		assertEquals(0, oList.getCount());

		// The failed request must not block the next one, so choosing EuroVelo 8 loads its route.
		one(oMain, AllOrEuroVelo8Selector.class).findViewWithTag("EuroVelo8").performClick();
		AppTestRunner.waitUntil(() -> oList.getCount() == 1);
	}

	/** Launcher → "Start your trip" → toolbar "On The Road" → "Cycle Tourist". */
	private static MainActivity startCycloTourism()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		AppTestRunner.tapToolbar(oMain, 8);
		oMain.getWindow().getDecorView().findViewWithTag("cycletourist").performClick();
		AppTestRunner.waitUntil(() -> views(oMain.getWindow().getDecorView(), CycloTourismListView.class).size() == 1);
		return oMain;
	}

	/** Taps row i; once the GPX download is over returns the map it opened, or null. */
	private static MapView tapRoute(MainActivity oMain, CycloTourismListView oList, int i)
	{
		oList.performItemClick(oList.getChildAt(i), i, i);
		// The latest dialog after the tap is the GPX download's progress. Once it closes, the
		// download and the parse are over and any map is in place.
		Dialog oProgress = ShadowDialog.getLatestDialog();
		AppTestRunner.waitUntil(() -> !oProgress.isShowing());
		List<MapView> aMaps = views(oMain.getWindow().getDecorView(), MapView.class);
		// null when no map was opened, as happens for a GPX that cannot be parsed.
		return aMaps.isEmpty() ? null : aMaps.get(0);
	}

	private static String row(CycloTourismListView oList, int i)
	{
		SimpleListViewItemView v = (SimpleListViewItemView) oList.getChildAt(i);
		// Joins the upper and lower labels with '|', matching the expected strings.
		return v.upperLabel().getText() + "|" + v.lowerLabel().getText();
	}

	/** Rows whose photo has come from the server (no longer the placeholder). */
	private static int rowsWithPhoto(CycloTourismListView oList)
	{
		int n = 0;
		for (RemoteImageView v : views(oList, RemoteImageView.class))
			if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() <= 0)
				n++;
		return n;
	}

	private static <T extends View> T one(Activity oActivity, Class<T> oClass)
	{
		return one(oActivity.getWindow().getDecorView(), oClass);
	}

	private static <T> T one(View v, Class<T> oClass)
	{
		List<T> aFound = views(v, oClass);
		// The class name is the failure message, and exactly one view must match.
		assertEquals(oClass.getSimpleName(), 1, aFound.size());
		return aFound.get(0);
	}

	private static <T> List<T> views(View oRoot, Class<T> oClass)
	{
		return AppTestRunner.findViews(oRoot, oClass);
	}
}
