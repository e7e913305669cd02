/*
 * Covers the offline map layers: listing them, downloading one into the app's files, the dialogs
 * for a busy or already downloaded layer, and a map built afterwards reading the downloaded
 * archive. Downloads run through AsyncTask, so one test swaps in a paused executor to hold them at
 * a chosen step and releases them with runAll. The map's tile providers have no getters, so the
 * tests read private fields by name through reflection. OfflineMapManager is a singleton whose
 * layers keep their state across taps within a test.
 */
package it.gardevel.mt.ui.fragment.offlinemap;

import android.os.Looper;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.core.offlinemap.OfflineMapLayer;
import it.gardevel.mt.core.offlinemap.OfflineMapManager;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.map.MapView;
import it.up.core.ui.view.listview.SimpleListView;
import it.up.core.ui.view.listview.SimpleListViewItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the atlas's Offline screen lists the map layers and downloads them for the map. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineMapJobsTest
{
	/** Ten layers to download; a tapped one is fetched into offlinemap/, shown available, and the next map reads it. */
	@Test
	public void downloadLayerForTheMap() throws Exception
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		OfflineMapView oView = openOffline(oMain);
		SimpleListView oList = AppTestRunner.findViews(oView, SimpleListView.class).get(0);
		// The rows are built through the adapter's getView, so all ten are checked whether or not
		// they are laid out on screen.
		assertEquals(10, oList.getCount());
		for (int i = 0; i < 10; i++)
		{
			SimpleListViewItemView oRow = (SimpleListViewItemView) oList.getAdapter().getView(i, null, oList);
			assertEquals("Map Layer " + (i + 1), oRow.upperLabel().getText());
			assertEquals("Click to Download", oRow.lowerLabel().getText());
		}

		AppTestRunner.clickText(oMain, "Map Layer 1");
		OfflineMapLayer oLayer = OfflineMapManager.instance().layers().get(0);
		AppTestRunner.waitUntil(() -> !oLayer.downloadInProgress());
		File oFile = new File(oMain.getFilesDir(), "offlinemap/09r.mbtiles");
		// The served file is read from a path relative to the working directory; the copy must
		// match it byte for byte, and both byte counters must equal its length.
		byte[] aServed = Files.readAllBytes(Paths.get("stubs/server/data/offline/09r.mbtiles"));
		assertArrayEquals(aServed, Files.readAllBytes(oFile.toPath()));
		assertEquals(aServed.length, oLayer.downloadedBytes());
		assertEquals(aServed.length, oLayer.totalBytes());
		// The row label is refreshed later, so 1.5 s of main-looper time is run before the label
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));  // the list's refresh
		assertEquals("Available Offline", row(oList, 0).lowerLabel().getText());

		// a map built from now on reads the layer as an MBTiles archive
		AppTestRunner.pressBack(oMain);
		// Reopening the Atlas builds a new MapView after the download, which is the map that must
		// read the layer.
		AppTestRunner.tapToolbar(oMain, 8);
		AppTestRunner.clickText(oMain, "Atlas");
		Object oBox = field(AppTestRunner.findViews(AppTestRunner.topFragment(oMain).getView(), MapView.class).get(0), "m_oMapBoxMapView");
		Object[] aProviders = (Object[]) field(field(oBox, "tileProvider"), "providers");
		// The second provider holds the archives; exactly one is expected, and its file must be
		// the downloaded one.
		Object[] aArchives = (Object[]) field(aProviders[1], "archives");
		assertEquals(1, aArchives.length);
		// Both sides go through getAbsoluteFile, so a relative and an absolute form of the same
		// path compare equal.
		assertEquals(oFile.getAbsoluteFile(), ((File) field(aArchives[0], "file")).getAbsoluteFile());
	}

	/**
	 * OfflineMapView.java:286,294: a tap on a layer being downloaded asks to cancel it (Yes stops
	 * it); a tap on an available layer asks before downloading it again (No keeps it, Yes starts).
	 */
	@Test
	public void tapsOnBusyOrAvailableLayerAskFirst()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		OfflineMapView oView = openOffline(oMain);
		SimpleListView oList = AppTestRunner.findViews(oView, SimpleListView.class).get(0);
		OfflineMapLayer oLayer = OfflineMapManager.instance().layers().get(1);
		// With the paused executor, a started download stays in the Downloading state until runAll
		// releases it.
		PausedExecutorService oNetwork = new PausedExecutorService();  // downloads wait until let run
		ShadowPausedAsyncTask.overrideExecutor(oNetwork);

		AppTestRunner.clickText(oMain, "Map Layer 2");
		assertEquals(OfflineMapLayer.State.Downloading, oLayer.state());
		assertTrue(row(oList, 1).lowerLabel().getText().startsWith("Downloading"));
		AppTestRunner.clickText(oMain, "Map Layer 2");
		// answerDialog presses the given button and returns the dialog's message, which identifies
		// which of the two questions was asked.
		assertTrue(AppTestRunner.answerDialog("Yes").startsWith("The layer is being downloaded."));
		oNetwork.runAll();
		AppTestRunner.waitUntil(() -> true);
		assertEquals(OfflineMapLayer.State.NotAvailableOffline, oLayer.state());

		AppTestRunner.clickText(oMain, "Map Layer 2");
		oNetwork.runAll();
		AppTestRunner.waitUntil(() -> oLayer.state() == OfflineMapLayer.State.AvailableOffline);
		AppTestRunner.clickText(oMain, "Map Layer 2");
		// No leaves the downloaded layer as it was.
		assertTrue(AppTestRunner.answerDialog("No").startsWith("The layer is available offline."));
		assertEquals(OfflineMapLayer.State.AvailableOffline, oLayer.state());
		AppTestRunner.clickText(oMain, "Map Layer 2");
		assertTrue(AppTestRunner.answerDialog("Yes").startsWith("The layer is available offline."));
		// Yes starts the new download at once, before any queued work runs.
		assertEquals(OfflineMapLayer.State.Downloading, oLayer.state());
		oNetwork.runAll();
		AppTestRunner.waitUntil(() -> oLayer.state() == OfflineMapLayer.State.AvailableOffline);
	}

	// ------------------------------------------------------------------ helpers

	/** On The Road → Atlas → overflow "Offline". */
	static OfflineMapView openOffline(MainActivity oMain)
	{
		AppTestRunner.tapToolbar(oMain, 8);
		AppTestRunner.clickText(oMain, "Atlas");
		AppTestRunner.waitUntil(() -> AppTestRunner.menuItem(oMain, "Offline") != null);
		AppTestRunner.findViews(oMain.getWindow().getDecorView(), MapView.class).get(0).onMenuItemClick(AppTestRunner.menuItem(oMain, "Offline"));
		AppTestRunner.waitUntil(() -> !AppTestRunner.findViews(oMain.getWindow().getDecorView(), OfflineMapView.class).isEmpty());
		return AppTestRunner.findViews(oMain.getWindow().getDecorView(), OfflineMapView.class).get(0);
	}

	static SimpleListViewItemView row(SimpleListView oList, int iPosition)
	{
		// getChildAt counts only laid-out children, so the adapter position is shifted by the
		// first visible one; an off-screen row gives null.
		return (SimpleListViewItemView) oList.getChildAt(iPosition - oList.getFirstVisiblePosition());
	}

	/** A private field (the map stand-in keeps its tile providers without getters). */
	static Object field(Object o, String szName) throws ReflectiveOperationException
	{
		// The walk climbs the superclasses because getDeclaredFields lists only the fields of one
		// class; the first match going up wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (java.lang.reflect.Field f : c.getDeclaredFields())
				if (f.getName().equals(szName))
				{
					// setAccessible is needed to read a private field.
					f.setAccessible(true);
					return f.get(o);
				}
		throw new NoSuchFieldException(szName);
	}
}
