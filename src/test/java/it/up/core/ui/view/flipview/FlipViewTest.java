/*
 * Drives a FlipView laid out at 480x800 with synthetic vertical touch gestures and adapter
 * changes, then checks the current page and the Y translation of that page's view. Each gesture
 * goes through drag. It lays the view out again and sends a DOWN, ten MOVEs and, when holding, one
 * still MOVE. It records the current page's translation before the UP, then advances the clock and
 * calls computeScroll so the settle finishes. Page views are found among the children by matching
 * their text against the adapter's items. PageAdapter flags any reused view whose tag is not the
 * view type of its new position.
 */
package it.up.core.ui.view.flipview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import it.gardevel.mt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The paging rules the home magazine rests on, through a FlipView of 480x800 with an adapter of
 * TextViews in two view types (page 0 is type 0, like the cover).
 */
@RunWith(AppTestRunner.class)
public class FlipViewTest
{
	private Context m_oCtx;
	private FlipView m_oView;
	private View m_vEmpty;
	private PageAdapter m_oAdapter;
	private float m_fShift; // of the current page's view just before the last release

	@Before
	public void setUp()
	{
		m_oCtx = RuntimeEnvironment.getApplication();
		m_oView = new FlipView(m_oCtx);
		m_vEmpty = new View(m_oCtx);
		m_oView.setEmptyView(m_vEmpty);
		layout();
		// The default adapter is only built here and is attached by the tests that need it; its
		// four items give pages 0 to 3, and only page 0 is of type 0.
		m_oAdapter = new PageAdapter(false, "a", "b", "c", "d");
	}

	@Test
	public void emptyViewShowsOnlyWithoutPages()
	{
		// With no adapter set, setEmptyView alone has already made the empty view a child and left
		// it visible.
		assertEquals(m_oView, m_vEmpty.getParent());
		assertEquals(View.VISIBLE, m_vEmpty.getVisibility());

		PageAdapter oEmpty = new PageAdapter(false);
		m_oView.setAdapter(oEmpty);
		assertEquals(View.VISIBLE, m_vEmpty.getVisibility());

		// set calls notifyDataSetChanged, so the switch of visibility is checked without a new
		// setAdapter.
		oEmpty.set("a", "b");
		assertEquals(View.GONE, m_vEmpty.getVisibility());
		assertEquals(1 + 2, m_oView.getChildCount()); // the empty view and both pages

		oEmpty.set();
		assertEquals(View.VISIBLE, m_vEmpty.getVisibility());

		m_oView.setAdapter(m_oAdapter);
		// Dropping a full adapter must remove both page views and leave only the empty view as a
		// child.
		m_oView.setAdapter(null);
		assertEquals(View.VISIBLE, m_vEmpty.getVisibility());
		assertEquals(1, m_oView.getChildCount());
	}

	@Test
	public void dragsAndFlingsMoveOnePageEachWay()
	{
		m_oView.setAdapter(m_oAdapter);

		// A slow drag past half a page, held still before release.
		drag(700, 200, 1000, true);
		// From y 700 to 200 is 500px up, more than 400px (half of 800), so the view moves from
		// page 0 to 1.
		assertPage(1);
		// A slow drag of less than half a page settles back.
		drag(700, 500, 1000, true);
		// From 700 to 500 is only 200px, under half, and the hold takes away the speed, so page 1
		// stays.
		assertPage(1);
		// A short fast fling up, then down.
		drag(500, 420, 30, false);
		// 80px is far below half a page, so only the speed of 80px in 30ms can turn it.
		assertPage(2);
		drag(420, 500, 30, false);
		assertPage(1);
		drag(200, 700, 1000, true);
		assertPage(0);

		// Flipping around recycled page views only into their own view type.
		m_oView.flipTo(3);
		m_oView.flipTo(0);
		// getView sets this flag whenever it is handed a view whose tag is another type.
		assertFalse(m_oAdapter.m_bWrongRecycle);
	}

	@Test
	public void overFlipStopsAtTheEnds()
	{
		// setAdapter is called again each round, so every mode starts at page 0 with the same four
		// pages.
		for (OverFlipMode eMode : OverFlipMode.values())
		{
			m_oView.setOverFlipMode(eMode);
			m_oView.setAdapter(m_oAdapter);
			// The glow leaves the page in place; the rubber band follows up to a quarter page.
			float fMaxShift = (eMode == OverFlipMode.GLOW) ? (0) : (200);

			drag(100, 700, 1000, false);
			// The translation read just before release must equal the mode's maximum within half a
			// pixel, although the pull is 600px.
			assertEquals(fMaxShift, m_fShift, 0.5f);
			assertPage(0);
			// A fast 400px fling down from the first page must not move past it.
			drag(300, 700, 30, false);
			assertPage(0);

			m_oView.flipTo(3);
			drag(700, 100, 1000, false);
			// At the last page the same pull upward must give the negated shift.
			assertEquals(-fMaxShift, m_fShift, 0.5f);
			assertPage(3);
			drag(700, 300, 30, false);
			assertPage(3);

			// Draws once per mode into a bitmap of the view's size, after both ends have been
			// tested.
			m_oView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void dataChangesKeepThePage()
	{
		// Without stable ids the position is kept, clamped to the new count.
		m_oView.setAdapter(m_oAdapter);
		m_oView.flipTo(2);
		m_oAdapter.set("x", "a", "b", "c", "d");
		// Five items: position 2 is kept although it now shows b.
		assertEquals(2, m_oView.getCurrentPage());
		m_oAdapter.set("a", "b");
		// Two items: position 2 no longer exists and is clamped to the last one, 1.
		assertEquals(1, m_oView.getCurrentPage());

		// With stable ids the page of the same item is kept.
		PageAdapter oStable = new PageAdapter(true, "a", "b", "c", "d");
		m_oView.setAdapter(oStable);
		assertEquals(0, m_oView.getCurrentPage());
		m_oView.flipTo(2);
		oStable.set("x", "y", "a", "b", "c", "d");
		// Item c was at 2; with x and y in front it is at 4, found again through its hashCode id.
		assertEquals(4, m_oView.getCurrentPage());
		oStable.set("a");
		// c is gone, and with one item left the page is 0.
		assertEquals(0, m_oView.getCurrentPage());
	}

	/**
	 * Drags along x=240 from one y to another in 10 moves over the given time; when holding, the
	 * finger rests 200ms before the release.
	 */
	private void drag(float fFrom, float fTo, long lDuration, boolean bHold)
	{
		layout(); // as a frame would before the touch, so the pages can take the DOWN
		long lDown = SystemClock.uptimeMillis();
		long lTime = lDown;
		dispatch(lDown, lTime, MotionEvent.ACTION_DOWN, fFrom);
		for (int i = 1; i <= 10; ++i)
		{
			// Moves are spread evenly: with lDuration 30 the i-th move comes at i*3ms; the integer
			// division keeps the times in whole milliseconds.
			lTime = lDown + lDuration * i / 10;
			// For 700 to 200 the fifth move is at 700 - 500*5/10 = 450.
			dispatch(lDown, lTime, MotionEvent.ACTION_MOVE, fFrom + (fTo - fFrom) * i / 10);
		}
		if (bHold)
		{
			// One more MOVE at the same y, 200ms later, leaves the finger still before release, so
			// distance rather than speed decides the page.
			lTime += 200;
			dispatch(lDown, lTime, MotionEvent.ACTION_MOVE, fTo);
		}
		// Read before the UP, because the release starts the settle that changes the translation.
		m_fShift = pageView(m_oView.getCurrentPage()).getTranslationY();
		dispatch(lDown, lTime, MotionEvent.ACTION_UP, fTo);

		// Lets the settle animation run to its end, as frames would.
		SystemClock.sleep(lTime - lDown + 1000);
		// After the sleep, one computeScroll applies the settled position that assertPage then
		// checks.
		m_oView.computeScroll();
	}

	private void layout()
	{
		// EXACTLY specs fix the size, so half a page is 400px and a quarter is 200px.
		m_oView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		m_oView.layout(0, 0, 480, 800);
	}

	/**
	 * The page is current and, once settled, shown in place.
	 */
	private void assertPage(int iPage)
	{
		assertEquals(iPage, m_oView.getCurrentPage());
		assertEquals(0, pageView(iPage).getTranslationY(), 0.5f);
	}

	private TextView pageView(int iPage)
	{
		for (int i = 0; i < m_oView.getChildCount(); ++i)
		{
			View vChild = m_oView.getChildAt(i);
			// Pages are told apart only by their text, which is compared with m_oAdapter's item,
			// so with duplicate texts the first matching child is returned.
			if ( (vChild instanceof TextView) && ((TextView)vChild).getText().toString().equals(m_oAdapter.getItem(iPage)) )
				return (TextView)vChild;
		}
		throw new AssertionError("page " + iPage + " is not a child");
	}

	private void dispatch(long lDown, long lTime, int iAction, float fY)
	{
		// x is always 240, the horizontal centre; the last argument is the meta state.
		MotionEvent oEvent = MotionEvent.obtain(lDown, lTime, iAction, 240, fY, 0);
		m_oView.dispatchTouchEvent(oEvent);
		// The event came from obtain's pool, so it goes back there after dispatch.
		oEvent.recycle();
	}

	private class PageAdapter
		extends BaseAdapter
	{
		PageAdapter(boolean bStableIds, String... aItems)
		{
			m_bStableIds = bStableIds;
			m_lItems = new ArrayList<String>(Arrays.asList(aItems));
		}

		void set(String... aItems)
		{
			m_lItems = new ArrayList<String>(Arrays.asList(aItems));
			notifyDataSetChanged();
		}

		public int getCount() { return m_lItems.size(); }
		public Object getItem(int iPosition) { return m_lItems.get(iPosition); }
		/**
		 * With stable ids the id is the string's hashCode, so the same text keeps its id across
		 * set calls; otherwise the id is the position.
		 */
		public long getItemId(int iPosition) { return m_bStableIds ? m_lItems.get(iPosition).hashCode() : iPosition; }
		public boolean hasStableIds() { return m_bStableIds; }
		public int getViewTypeCount() { return 2; }
		public int getItemViewType(int iPosition) { return (iPosition == 0) ? (0) : (1); }

		public View getView(int iPosition, View vRecycled, ViewGroup oParent)
		{
			// The tag was stored as a boxed Integer, so equals against the autoboxed type compares
			// values; every view passed back was made here and so has a tag.
			if ( (vRecycled != null) && !vRecycled.getTag().equals(getItemViewType(iPosition)) )
				m_bWrongRecycle = true;
			// A view of the wrong type is still reused, so the flag is the only trace of it.
			TextView vText = (vRecycled != null) ? ((TextView)vRecycled) : (new TextView(oParent.getContext()));
			vText.setClickable(true); // like the home pages, so drags are taken from a child that got the DOWN
			vText.setTag(getItemViewType(iPosition));
			vText.setText(m_lItems.get(iPosition));
			return vText;
		}

		private final boolean m_bStableIds;
		private List<String> m_lItems;
		/**
		 * Once true it stays true, since nothing clears it.
		 */
		boolean m_bWrongRecycle = false;
	}
}
