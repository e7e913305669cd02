/*
 * Drives the augmented-reality screen end to end. Before each test a ResponseCache records every
 * distance-sorted search URL that the app sends through HttpURLConnection, and the after hook
 * removes it. The first test sets a fix, opens the screen from the launcher, and checks the
 * world's objects, their markers and labels, and the place that a tapped label opens. The second
 * test advances the main looper in 5 s steps to show when the fragment's timer searches and when
 * it holds back. Helpers find fragments, objects and labels by walking what the activity and world
 * hold.
 */
package it.gardevel.mt.ui.fragment.augmentedreality;

import android.content.Intent;
import android.os.Looper;

import com.beyondar.android.view.BeyondarView;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.World;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.gardevel.mt.ui.fragment.object.ObjectFragment;
import it.up.core.ui.control.Label;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: Explore → AUGMENTED REALITY, the nearest places as objects of the AR world. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AugmentedRealityJobsTest
{
	/**
	 * The fix used by both tests. The later shifts of 0.00045 degrees of latitude are about 50 m,
	 * since one degree of latitude spans about 111 km (0.00045 × 111 000 ≈ 50).
	 */
	private static final double LAT = 45.1564, LON = 10.7914;

	/** The searches the app sends (URLs of the data service's /elementi/ with a distance sort). */
	private final List<String> m_aSearches = new CopyOnWriteArrayList<>();

	@Before
	public void recordSearches()
	{
		// The JDK's HttpURLConnection asks the default ResponseCache about every request: a cache
		// that keeps nothing lets the test see which searches were sent.
		ResponseCache.setDefault(new ResponseCache()
		{
			@Override
			public CacheResponse get(URI oUri, String szMethod, Map<String, List<String>> oHeaders)
			{
				// Only URLs with both the elements path and a distance key are kept, so image and
				// other downloads are not counted. Decoding makes the "dist:lon|lat" part
				// comparable with the string the second test formats.
				if (oUri.toString().contains("/elementi/") && oUri.toString().contains("dist:"))
					m_aSearches.add(java.net.URLDecoder.decode(oUri.toString(), java.nio.charset.StandardCharsets.UTF_8));
				// Returning null is a cache miss, so the connection still goes to the network and
				// the app gets its real answer.
				return null;
			}

			@Override
			public CacheRequest put(URI oUri, URLConnection oConnection)
			{
				// A null CacheRequest stores nothing, so no answer is ever served from this cache.
				return null;
			}
		});
	}

	@After
	public void stopRecording()
	{
		// The default ResponseCache is process-wide. Without this reset, later tests would keep
		// appending to the list of a finished test instance.
		ResponseCache.setDefault(null);
	}

	@Test
	public void exploreShowsTheNearestPlacesAndOpensATappedOne()
	{
		AppTestRunner.setLocation(LAT, LON);
		SecondaryActivity oAR = openAugmentedReality();
		World oWorld = fragment(oAR, AugmentedRealityFragment.class).getWorld();
		// The search answers asynchronously, so the test waits for the first object rather than
		// reading an empty world.
		AppTestRunner.waitUntil(() -> !oWorld.getBeyondarObjectList().isEmpty());

		// 30 nearest places; the one at (0,0) (sorted first by the server) is skipped
		assertEquals(29, oWorld.getBeyondarObjectList().size());
		// object() returns null when no title matches, so this shows the skipped place is absent,
		// not just unmarked.
		assertNull(object(oWorld, "Concerts around the province"));
		assertEquals(R.drawable.marker_dormire_ar, object(oWorld, "Hotel Ai Gonzaga").getImageResource());
		assertEquals(R.drawable.marker_mangiare_ar, object(oWorld, "Trattoria Al Mincio").getImageResource());
		assertEquals(R.drawable.marker_attrazioni_ar, object(oWorld, "Basilica of Sant'Andrea").getImageResource());
		// The world is centred on the device's fix.
		assertEquals(LAT, oWorld.getLatitude(), 1e-9);

		// Each object has the app's label; tapping one opens that place's details
		List<Label> aLabels = labels(oAR);
		assertEquals(29, aLabels.size());
		// get() throws if no label carries that text, which fails the test at this point.
		Label oLabel = aLabels.stream().filter(l -> l.getText().toString().equals("Basilica of Sant'Andrea")).findFirst().get();
		oLabel.performClick();
		// Runs the posted fragment transaction, so ObjectFragment is attached before fragment()
		// looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		ObjectFragment oDetails = fragment(oAR, ObjectFragment.class);
		assertNotNull(oDetails);
		assertEquals("203", oDetails.m_oObject.id);
	}

	/**
	 * AugmentedRealityFragment.java:150: without a fix no search is made; :159-164: the timer
	 * repeats the search only after a move of at least 10 m and 20 s after the last one.
	 */
	@Test
	public void searchesOnlyWithAFixAfterAMoveAndAWait() throws Exception
	{
		SecondaryActivity oAR = openAugmentedReality();
		AugmentedRealityFragment oFragment = fragment(oAR, AugmentedRealityFragment.class);
		World oWorld = oFragment.getWorld();
		// Two timer periods with no fix must send nothing.
		tick();
		tick();
		assertEquals(0, m_aSearches.size());
		assertTrue(oWorld.getBeyondarObjectList().isEmpty());

		// A fix: the next tick searches around it
		AppTestRunner.setLocation(LAT, LON);
		tick();
		AppTestRunner.waitUntil(() -> !oWorld.getBeyondarObjectList().isEmpty());
		assertEquals(1, m_aSearches.size());

		// 20 s later (the rule reads the wall clock, so the time of the last search is moved back)
		// but still in place: no search; then moved 50 m: a search from there
		Field oLast = AugmentedRealityFragment.class.getDeclaredField("m_dtLastRequest");
		oLast.setAccessible(true);
		// Moves the recorded time 20 000 ms earlier, so the elapsed-time rule is met without a
		// real wait. If the last search was at time t, now minus (t − 20000) is at least 20 000.
		oLast.set(oFragment, new Date(((Date) oLast.get(oFragment)).getTime() - 20000));
		tick();
		// The time rule is met but the position has not changed, so there is still no new search.
		assertEquals(1, m_aSearches.size());
		AppTestRunner.setLocation(LAT + 0.00045, LON);
		tick();
		AppTestRunner.waitUntil(() -> m_aSearches.size() == 2);
		// The message argument prints the recorded URL on failure. The expected key puts longitude
		// first with %f's six decimals, for example "dist:10.791400|45.156850".
		assertTrue(m_aSearches.get(1), m_aSearches.get(1).contains(String.format(java.util.Locale.US, "dist:%f|%f", LON, LAT + 0.00045)));

		// Moved 50 m again, but within 20 s of that search: no search (once it has been answered)
		Field oRequest = AugmentedRealityFragment.class.getDeclaredField("m_oRequest");
		oRequest.setAccessible(true);
		// Waits until the fragment has dropped its pending request. Then the only thing that can
		// stop the next tick's search is the 20 s rule, not a request still in flight.
		AppTestRunner.waitUntil(() -> { try { return oRequest.get(oFragment) == null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
		// A second 50 m step from the point of the last search.
		AppTestRunner.setLocation(LAT + 0.0009, LON);
		tick();
		assertEquals(2, m_aSearches.size());
	}

	// ---------------------------------------------------------------- helpers

	/** From the launcher: toolbar Explore, then AUGMENTED REALITY, following the intent it starts. */
	private static SecondaryActivity openAugmentedReality()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		AppTestRunner.tapToolbar(oMain, 6);
		AppTestRunner.clickText(oMain, "AUGMENTED REALITY");
		// The launcher only records the intent. The secondary activity is built from that intent
		// by hand so it gets the same extras.
		Intent oIntent = shadowOf(oMain).getNextStartedActivity();
		assertEquals(SecondaryActivity.class.getName(), oIntent.getComponent().getClassName());
		return Robolectric.buildActivity(SecondaryActivity.class, oIntent).setup().get();
	}

	/** One period of the fragment's 5 s timer. */
	private static void tick()
	{
		// idleFor advances the main looper's clock by 5 s and runs whatever falls due, so one call
		// lets one timer period fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private static <T> T fragment(SecondaryActivity oActivity, Class<T> oClass)
	{
		// Returns the first attached fragment of the class, or null. Callers assert on the result.
		for (BaseFragment f : oActivity.attachedFragments())
			if (oClass.isInstance(f))
				return oClass.cast(f);
		return null;
	}

	private static BeyondarObject object(World oWorld, String szTitle)
	{
		for (BeyondarObject o : oWorld.getBeyondarObjectList())
			if (o.dataModelObject.title.equals(szTitle))
				return o;
		return null;
	}

	/** The label views that the AR view shows over its objects. */
	private static List<Label> labels(SecondaryActivity oActivity)
	{
		List<Label> aLabels = AppTestRunner.findViews(oActivity.getWindow().getDecorView(), Label.class);
		// Keeps only labels whose parent is the BeyondarView, which leaves out any other Label on
		// the screen.
		aLabels.removeIf(l -> !(l.getParent() instanceof BeyondarView));
		return aLabels;
	}
}
