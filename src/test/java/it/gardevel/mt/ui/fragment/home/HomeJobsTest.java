/*
 * Robolectric tests of the home magazine, reading the shared DataModel and the views under
 * HomeView. The first test waits for the login data, taps the cover and an article, and reads the
 * title of the details screen out of the HTML loaded into its WebView. The second test holds back
 * all AsyncTask work, so that the cover is tapped before any server data has arrived, and then
 * releases that work. After each tap or drag, settle moves the main looper's clock on by a second,
 * so that fragment pushes and page flips finish before the top fragment is checked.
 */
package it.gardevel.mt.ui.fragment.home;

import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import it.gardevel.mt.AppTestRunner;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.ui.activity.login.LoginActivity;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.home.article.ArticleView;
import it.gardevel.mt.ui.fragment.home.cover.CoverView;
import it.gardevel.mt.ui.fragment.object.ObjectFragment;
import it.up.core.ui.control.EllipsizingLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 3, the home magazine: the server's cover, then pages of two articles, each opening its place. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeJobsTest
{
	/**
	 * Expected both on the cover label and as the heading of the cover's details screen.
	 */
	private static final String COVER = "Mantua and Sabbioneta, UNESCO heritage";

	/**
	 * Once the app has logged in, Home shows the server's cover; a tap on it opens its details. A drag
	 * up flips to page 1, which holds the first two of the five articles; a tap on the second opens
	 * its details.
	 */
	@Test
	public void magazineShowsCoverAndArticles()
	{
		MainActivity oMain = AppTestRunner.startMainActivity();
		// Five articles means that the login and the fetches after it are done; before that, the
		// cover can still show its built-in title.
		AppTestRunner.waitUntil(() -> DataModel.instance().homeArticleList().size() == 5);
		HomeView oHome = AppTestRunner.findViews(oMain.getWindow().getDecorView(), HomeView.class).get(0);
		CoverView oCover = AppTestRunner.findViews(oHome, CoverView.class).get(0);
		assertEquals(COVER, AppTestRunner.findViews(oCover, EllipsizingLabel.class).get(0).getText());

		oCover.getChildAt(0).performClick();
		assertEquals(COVER, shownPlaceTitle(oMain));
		// pressBack returns true only when a screen was popped.
		assertTrue(AppTestRunner.pressBack(oMain));
		assertTrue(AppTestRunner.topFragment(oMain) instanceof HomeFragment);

		dragUp(oHome);
		assertEquals(1, oHome.getCurrentPage());
		ArticleView oPage = null;
		// Several ArticleViews can exist at once, so page 1 is picked by its first title.
		for (ArticleView v : AppTestRunner.findViews(oHome, ArticleView.class))
			if (AppTestRunner.findViews(v, EllipsizingLabel.class).get(0).getText().equals("Pumpkin tortelli"))
				oPage = v;
		List<EllipsizingLabel> aLabels = AppTestRunner.findViews(oPage, EllipsizingLabel.class);   // title and text, twice
		assertEquals(4, aLabels.size());
		// The labels go title, text, title, text, so index 2 is the second article's title.
		assertEquals("Cycling along the Po", aLabels.get(2).getText());

		aLabels.get(2).performClick();
		assertEquals("Cycling along the Po", shownPlaceTitle(oMain));
	}

	/**
	 * A tap on the cover before the server's cover has come is ignored (CoverView.java:219); when it
	 * comes, the cover shown updates to it.
	 */
	@Test
	public void coverTapBeforeLoadIsIgnored()
	{
		ArrayList<Runnable> aHeld = new ArrayList<>();
		// From here on, AsyncTask work is added to aHeld instead of being run, so the login and
		// the cover fetch wait.
		ShadowPausedAsyncTask.overrideExecutor(aHeld::add);    // requests started from now on wait
		LoginActivity oLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppTestRunner.clickText(oLogin, "Start your trip");
		MainActivity oMain = Robolectric.buildActivity(MainActivity.class, shadowOf(oLogin).getNextStartedActivity()).setup().get();
		CoverView oCover = AppTestRunner.findViews(oMain.getWindow().getDecorView(), CoverView.class).get(0);
		EllipsizingLabel oTitle = AppTestRunner.findViews(oCover, EllipsizingLabel.class).get(0);
		assertNull(DataModel.instance().coverObject());
		// With no server cover yet, the label shows the built-in title.
		assertEquals("MANTOVA", oTitle.getText());

		oCover.getChildAt(0).performClick();
		settle();
		// Home is still the only attached fragment: the tap pushed nothing.
		assertEquals(1, oMain.attachedFragments().size());
		assertTrue(AppTestRunner.topFragment(oMain) instanceof HomeFragment);

		AppTestRunner.waitUntil(() -> !aHeld.isEmpty());      // the cover fetch, once the login is in
		// The executor is restored first, so that the released tasks and any tasks they start are
		// not captured again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable r : aHeld)
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		AppTestRunner.waitUntil(() -> DataModel.instance().coverObject() != null);
		assertEquals(COVER, oTitle.getText());
	}

	/** The title of the place that the details screen on top shows. */
	private static String shownPlaceTitle(MainActivity oMain)
	{
		settle();
		assertTrue(AppTestRunner.topFragment(oMain) instanceof ObjectFragment);
		WebView oWeb = AppTestRunner.findViews(AppTestRunner.topFragment(oMain).getView(), WebView.class).get(0);
		String szHtml = shadowOf(oWeb).getLastLoadDataWithBaseURL().data;
		// Takes the text between the first "<h1>" and "</h1>", with +4 skipping the opening tag:
		// "<h1>Po</h1>" gives substring(4, 6), which is "Po".
		return szHtml.substring(szHtml.indexOf("<h1>") + 4, szHtml.indexOf("</h1>"));
	}

	/** A slow drag from low to high on the view, held still before it is let go. */
	private static void dragUp(View v)
	{
		// All points are in the view's own pixels: for a view 1000 px high the finger goes from y
		// 800 to y 100 along the middle.
		float x = v.getWidth() / 2f, y0 = v.getHeight() * 0.8f, y1 = v.getHeight() * 0.1f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Ten moves 100 ms apart, each a tenth of the way; at i = 5 the finger is halfway, at y0 +
		// (y1 - y0) / 2.
		for (int i = 1; i <= 10; ++i)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0));
		// The last move repeats the end point 500 ms after the previous one, so the gesture ends
		// with no speed and the distance alone has to flip the page.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_MOVE, x, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, x, y1, 0));
		settle();
	}

	/** Runs the main looper for a second of its clock, so that transactions and animations end. */
	private static void settle()
	{
		// idleFor moves the looper clock forward and runs every task that falls due within that
		// second, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
