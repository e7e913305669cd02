/*
 * Robolectric tests of MapView, reached from Search, a walking tour, a place's details and the
 * atlas. Every path ends in openedMap, which waits until a MapFragment is on top and the Mapbox
 * view in it has a width, because bounds and zoom mean nothing before layout. Markers are read by
 * reflection from the Mapbox view's private list, and placeMarkers keeps only the app's
 * MapBoxViewMarker entries. Position checks use the current BoundingBox: inside tests containment
 * and assertCentre tests the midpoint.
 */
package it.gardevel.mt.ui.fragment.map;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.overlay.Marker;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.object.ObjectFragment;
import it.gardevel.mt.ui.fragment.search.SearchView;
import it.gardevel.mt.ui.fragment.walkingtour.WalkingTourView;
import it.up.core.ui.control.EllipsizingLabel;
import it.up.core.ui.control.MultiImageButton;
import it.up.core.ui.view.viewpager.SimpleViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 13 and 14: places on the map (from Search results, a place's details, a walking tour, the
 * atlas), the cards under the map, the location button, directions.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapJobsTest
{
	/**
	 * Explore → Things to Do → Map: a marker per event with a position (the one at 0,0 is left
	 * out), all in view; a tapped marker's card opens its details. No Directions for many places
	 * (MapView.java:774).
	 */
	@Test
	public void searchResultsOnMap()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		AppTestRunner.tapToolbar(oMain, 6);
		AppTestRunner.clickText(oMain, "Things to Do");
		// The Map item appears only once the results are loaded; without the wait, menuItem could
		// return null.
		AppTestRunner.waitUntil(() -> AppTestRunner.menuItem(oMain, "Map") != null);
		top(oMain, SearchView.class).onMenuItemClick(AppTestRunner.menuItem(oMain, "Map"));
		MapView oMap = openedMap(oMain);

		List<MapView.MapBoxViewMarker> aMarkers = placeMarkers(oMap);
		assertEquals(7, aMarkers.size());
		BoundingBox b = mapBox(oMap).getBoundingBox();
		for (MapView.MapBoxViewMarker m : aMarkers)
		{
			assertEquals(R.drawable.marker_attrazioni, shadowOf(m.getMarker()).getCreatedFromResId());
			// Every marker inside the visible box shows that the view was fitted to all of them.
			assertTrue(m.object().title, inside(b, m.object().latitude, m.object().longitude));
		}
		// With more than one place the Directions item is absent.
		assertNull(AppTestRunner.menuItem(oMain, "Directions"));

		MapView.MapBoxViewMarker oTapped = aMarkers.get(5);
		// handleMarkerTap returns true when it handled the tap; the marker then switches to its
		// active drawable and the pager moves to the same index, 5.
		assertTrue(mapBox(oMap).handleMarkerTap(oTapped));
		assertEquals(R.drawable.marker_attrazioni_active, shadowOf(oTapped.getMarker()).getCreatedFromResId());
		SimpleViewPager oPager = AppTestRunner.findViews(oMap, SimpleViewPager.class).get(0);
		assertEquals(5, oPager.getCurrentItem());
		// createPagerView builds a new card for that index instead of finding the one on screen;
		// its first label is the place's title.
		View oCard = oMap.createPagerView(oPager.getCurrentItem());
		assertEquals(oTapped.object().title, AppTestRunner.findViews(oCard, EllipsizingLabel.class).get(0).getText());
		oCard.performClick();
		AppTestRunner.waitUntil(() -> AppTestRunner.topFragment(oMain) instanceof ObjectFragment);
		// assertSame: the details screen holds the very object behind the marker.
		assertSame(oTapped.object(), ((ObjectFragment) AppTestRunner.topFragment(oMain)).m_oObject);
	}

	/** My Walking Tour → Map: a marker per place in its category's look, the view fitted to both. */
	@Test
	public void walkingTourOnMap()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		// Button 0 on the details toolbar adds the place to the walking tour.
		AppTestRunner.findViews(AppTestRunner.openPlace(oMain, "Places to Visit", "Palazzo Te"), MultiImageButton.class).get(0).performClick();
		AppTestRunner.closeAlert();
		AppTestRunner.findViews(AppTestRunner.openPlace(oMain, "Food", "Trattoria Al Mincio"), MultiImageButton.class).get(0).performClick();
		AppTestRunner.closeAlert();
		AppTestRunner.tapToolbar(oMain, 8);
		AppTestRunner.clickText(oMain, "My Walking Tour");
		AppTestRunner.waitUntil(() -> AppTestRunner.menuItem(oMain, "Map") != null);
		top(oMain, WalkingTourView.class).onMenuItemClick(AppTestRunner.menuItem(oMain, "Map"));
		MapView oMap = openedMap(oMain);

		List<MapView.MapBoxViewMarker> aMarkers = placeMarkers(oMap);
		assertEquals(2, aMarkers.size());
		BoundingBox b = mapBox(oMap).getBoundingBox();
		for (MapView.MapBoxViewMarker m : aMarkers)
		{
			int iLook = m.object().title.equals("Palazzo Te") ? R.drawable.marker_attrazioni : R.drawable.marker_mangiare;
			assertEquals(iLook, shadowOf(m.getMarker()).getCreatedFromResId());
			assertTrue(m.object().title, inside(b, m.object().latitude, m.object().longitude));
		}
		assertEquals(16, mapBox(oMap).getZoomLevel());   // the closest zoom that holds both
	}

	/** A place's details → Map: its marker, centred; Directions starts the navigator to its coordinates. */
	@Test
	public void directionsToOnePlace()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		AppTestRunner.openPlace(oMain, "Hotels", "Hotel Ai Gonzaga");
		AppTestRunner.waitUntil(() -> AppTestRunner.menuItem(oMain, "Map") != null);
		((ObjectFragment) AppTestRunner.topFragment(oMain)).onMenuItemClick(AppTestRunner.menuItem(oMain, "Map"));
		MapView oMap = openedMap(oMain);

		List<MapView.MapBoxViewMarker> aMarkers = placeMarkers(oMap);
		assertEquals(1, aMarkers.size());
		assertEquals("Hotel Ai Gonzaga", aMarkers.get(0).object().title);
		// The midpoint of the visible box must lie within 0.001 degrees of the hotel.
		assertCentre(mapBox(oMap), 45.1585, 10.7954);

		oMap.onMenuItemClick(AppTestRunner.menuItem(oMain, "Directions"));
		Intent oIntent = shadowOf(oMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oIntent.getAction());
		// The coordinates use six decimals: 45.1585 becomes 45.158500.
		assertEquals("google.navigation:q=45.158500,10.795400", oIntent.getDataString());
	}

	/**
	 * On The Road → Atlas: Mantova at zoom 15 without places; a pan there fetches nothing; zoomed
	 * to 17, the places inside the view come from the server, each in its category's look.
	 */
	@Test
	public void atlasShowsPlacesInViewFromZoom17()
	{
		MapView oMap = openAtlas(AppTestRunner.startMainActivity());
		com.mapbox.mapboxsdk.views.MapView oBox = mapBox(oMap);
		assertEquals(15, oBox.getZoomLevel());
		assertCentre(oBox, 45.16, 10.79);
		assertTrue(placeMarkers(oMap).isEmpty());

		drag(oBox, -116, -33);   // to Piazza delle Erbe
		oBox.getController().setZoom(17);
		// The places arrive asynchronously after the zoom change, so the test waits for the first
		// marker.
		AppTestRunner.waitUntil(() -> !placeMarkers(oMap).isEmpty());
		BoundingBox b = oBox.getBoundingBox();
		TreeSet<String> aKinds = new TreeSet<>();
		for (MapView.MapBoxViewMarker m : placeMarkers(oMap))
		{
			// a search at zoom 15 would have brought places outside this view
			assertTrue(m.object().title, inside(b, m.object().latitude, m.object().longitude));
			String szCat1 = m.object().customFieldAsString("cat1", "");
			aKinds.add(szCat1);
			// A cat1 of "dormire" gives marker_dormire and "mangiare" gives marker_mangiare; any
			// other value, including the empty default, gives marker_attrazioni.
			int iLook = szCat1.equals("dormire") ? R.drawable.marker_dormire : szCat1.equals("mangiare") ? R.drawable.marker_mangiare : R.drawable.marker_attrazioni;
			assertEquals(m.object().title, iLook, shadowOf(m.getMarker()).getCreatedFromResId());
		}
		// All three kinds must appear, so no category is silently left out.
		assertTrue(aKinds.toString(), aKinds.containsAll(Arrays.asList("attrazioni", "dormire", "mangiare")));
	}

	/** MapView.java:806: the location button without a fix does nothing; with one it pins and centres on it. */
	@Test
	public void locateNeedsAFix()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		MapView oMap = openAtlas(oMain);
		com.mapbox.mapboxsdk.views.MapView oBox = mapBox(oMap);
		// The location item has no title, so it is looked up by the empty string.
		MenuItem oLocate = AppTestRunner.menuItem(oMain, "");
		oMap.onMenuItemClick(oLocate);
		// With no fix, no marker is added and the centre stays at the atlas default.
		assertTrue(markers(oBox).isEmpty());
		assertCentre(oBox, 45.16, 10.79);

		AppTestRunner.setLocation(45.2, 10.70);
		oMap.onMenuItemClick(oLocate);
		assertEquals(1, markers(oBox).size());
		Marker oPin = markers(oBox).get(0);
		assertEquals(R.drawable.map_person, shadowOf(oPin.getMarker()).getCreatedFromResId());
		assertEquals(45.2, oPin.getPoint().getLatitude(), 1e-9);
		assertEquals(10.70, oPin.getPoint().getLongitude(), 1e-9);
		assertCentre(oBox, 45.2, 10.70);
	}

	// ------------------------------------------------------------------ helpers

	static MapView openAtlas(MainActivity oMain)
	{
		AppTestRunner.tapToolbar(oMain, 8);
		AppTestRunner.clickText(oMain, "Atlas");
		return openedMap(oMain);
	}

	/** The map just pushed, once laid out (and fitted). */
	static MapView openedMap(MainActivity oMain)
	{
		// A width above zero means that the Mapbox view has been laid out, and only then are its
		// bounds worth checking.
		AppTestRunner.waitUntil(() -> AppTestRunner.topFragment(oMain) instanceof MapFragment && mapBox(top(oMain, MapView.class)).getWidth() > 0);
		return top(oMain, MapView.class);
	}

	/** The first view of the class in the top screen. */
	static <T> T top(MainActivity oMain, Class<T> c)
	{
		return AppTestRunner.findViews(AppTestRunner.topFragment(oMain).getView(), c).get(0);
	}

	static com.mapbox.mapboxsdk.views.MapView mapBox(MapView oMap)
	{
		return AppTestRunner.findViews(oMap, com.mapbox.mapboxsdk.views.MapView.class).get(0);
	}

	/** The markers the map view keeps (the stand-in has no getter for them). */
	@SuppressWarnings("unchecked")
	static List<Marker> markers(com.mapbox.mapboxsdk.views.MapView oBox)
	{
		try
		{
			// f.get returns the field's own list object, so later changes to the map's markers
			// show through it; reflection errors are rethrown unchecked.
			java.lang.reflect.Field f = com.mapbox.mapboxsdk.views.MapView.class.getDeclaredField("markers");
			f.setAccessible(true);
			return (List<Marker>) f.get(oBox);
		}
		catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
	}

	static List<MapView.MapBoxViewMarker> placeMarkers(MapView oMap)
	{
		ArrayList<MapView.MapBoxViewMarker> a = new ArrayList<>();
		for (Marker m : markers(mapBox(oMap)))
			if (m instanceof MapView.MapBoxViewMarker) a.add((MapView.MapBoxViewMarker) m);
		return a;
	}

	static boolean inside(BoundingBox b, double dLat, double dLon)
	{
		// All four edges count as inside.
		return dLat <= b.getLatNorth() && dLat >= b.getLatSouth() && dLon <= b.getLonEast() && dLon >= b.getLonWest();
	}

	static void assertCentre(com.mapbox.mapboxsdk.views.MapView oBox, double dLat, double dLon)
	{
		BoundingBox b = oBox.getBoundingBox();
		// For north 45.17 and south 45.15 the midpoint is 45.16, which must lie within 0.001 of
		// the expected value.
		assertEquals(dLat, (b.getLatNorth() + b.getLatSouth()) / 2, 0.001);
		assertEquals(dLon, (b.getLonEast() + b.getLonWest()) / 2, 0.001);
	}

	/** A finger drag across the map view. */
	static void drag(View v, int dx, int dy)
	{
		long t = SystemClock.uptimeMillis();
		// The drag starts at the view's centre, passes the halfway point after 50 ms and lifts at
		// the end point after 150 ms.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		AppTestRunner.waitUntil(() -> true);
	}
}
