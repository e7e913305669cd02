/*
 * Pages vertically through an adapter's views. setAdapter and data-set changes call refresh, which
 * rebuilds the children through flipTo and setCurrentPage; setCurrentPage fetches pages from the
 * adapter, reusing recycled views of the same type, and drops pages more than one away. Touches go
 * through handleTouch to beginDrag, drag and release; release picks the target page and starts the
 * Scroller, and computeScroll feeds its position back into the flip distance. Every path ends in
 * positionPages, which turns the shared flip distance into each page's translation, with the page
 * dimension being the view's height.
 */
package it.up.core.ui.view.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Shows the views of a ListAdapter one page at a time and flips between them with a drag or a
 * fling up or down. Only the current page and its two neighbours are children;
 * they are placed by translation, page i at i*pageDimension - flipDistance. The flip distance is
 * the current page times the page dimension when at rest.
 */
public class FlipView
	extends FrameLayout
{
	public FlipView(Context oCtx)
	{
		super(oCtx);

		ViewConfiguration oConfig = ViewConfiguration.get(oCtx);
		m_iTouchSlop = oConfig.getScaledTouchSlop();
		m_iMinFlingVelocity = oConfig.getScaledMinimumFlingVelocity();
		m_iMaxFlingVelocity = oConfig.getScaledMaximumFlingVelocity();
		m_oScroller = new Scroller(oCtx);

		// dispatchDraw and drag call the over-flipper without a null check, so a mode is set
		// before any draw or touch.
		setOverFlipMode(OverFlipMode.GLOW);
	}

	/**
	 * A null adapter removes all pages. A new adapter always starts at page 0.
	 */
	public void setAdapter(ListAdapter oAdapter)
	{
		// The old adapter is unregistered first; otherwise its changes would still refresh this
		// view.
		if (m_oAdapter != null)
			m_oAdapter.unregisterDataSetObserver(m_oObserver);

		m_oAdapter = oAdapter;
		// One recycle list per view type of the new adapter: views of the old adapter are dropped,
		// not reused.
		m_lRecycled.clear();
		if (m_oAdapter != null)
		{
			m_oAdapter.registerDataSetObserver(m_oObserver);
			for (int i = 0; i < m_oAdapter.getViewTypeCount(); ++i)
				m_lRecycled.add(new ArrayList<View>());
		}

		// refresh(false) goes back to page 0 and does not recycle the old pages.
		refresh(false);
	}

	/**
	 * The view is added as a child of this FlipView, and is visible only while there is no
	 * adapter or the adapter has no items.
	 */
	public void setEmptyView(View vEmpty)
	{
		if (m_vEmpty != null)
			removeView(m_vEmpty);

		m_vEmpty = vEmpty;
		if (m_vEmpty != null)
			addView(m_vEmpty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		updateEmptyView();
	}

	public void setOverFlipMode(OverFlipMode eMode)
	{
		m_oOverFlipper = OverFlipperFactory.create(this, eMode);
	}

	/**
	 * Shows the page at once; out-of-range pages are clamped.
	 */
	public void flipTo(int iPage)
	{
		// Stops a running settle; otherwise computeScroll would overwrite the distance set below.
		m_oScroller.forceFinished(true);
		// With no pages, clampPage gives 0, so the distance becomes 0.
		iPage = clampPage(iPage);
		// Page 2 of an 800 px tall view gives a flip distance of 1600.
		m_fFlipDistance = iPage * getPageDimension();
		setCurrentPage(iPage);
	}

	/**
	 * After a release this is already the page being settled to.
	 */
	public int getCurrentPage()
	{
		return m_iCurrentPage;
	}

	@Override
	protected void onSizeChanged(int iWidth, int iHeight, int iOldWidth, int iOldHeight)
	{
		super.onSizeChanged(iWidth, iHeight, iOldWidth, iOldHeight);
		// The distance is recomputed from the new height; otherwise the pages would stay offset by
		// the old height.
		flipTo(m_iCurrentPage);
	}

	@Override
	protected void dispatchDraw(Canvas oCanvas)
	{
		super.dispatchDraw(oCanvas);

		// The over-flipper draws over the pages; true means its effect is still running.
		if (m_oOverFlipper.draw(oCanvas))
			postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll()
	{
		if (m_oScroller.computeScrollOffset())
		{
			// Only the Scroller's y is used; release starts it with x at 0.
			m_fFlipDistance = m_oScroller.getCurrY();
			positionPages();
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent oEvent)
	{
		// With no pages no touch is taken, so the empty view's children receive every event.
		if (m_iPageCount == 0)
			return false;

		handleTouch(oEvent, true);
		// Once a drag begins this returns true, so the children get a cancel and the rest of the
		// gesture comes to onTouchEvent.
		return m_bDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent oEvent)
	{
		if (m_iPageCount == 0)
			return super.onTouchEvent(oEvent);

		handleTouch(oEvent, false);
		// Returning true keeps the following events of the gesture coming here.
		return true;
	}

	/**
	 * A drag starts past the touch slop, or at once when touching during a settle animation, and
	 * stays within one page of the page it started on.
	 */
	private void handleTouch(MotionEvent oEvent, boolean bIntercepting)
	{
		float fPos = oEvent.getY();

		if (m_oVelocityTracker == null)
			m_oVelocityTracker = VelocityTracker.obtain();
		// The tracker is cleared on DOWN so movement from an earlier gesture does not count toward
		// the fling velocity.
		if (oEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
			m_oVelocityTracker.clear();
		m_oVelocityTracker.addMovement(oEvent);

		switch (oEvent.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// onTouchEvent sees the same DOWN after onInterceptTouchEvent: only the first decides.
				m_fDownPos = fPos;
				m_fLastPos = fPos;
				if (bIntercepting)
				{
					m_bDragging = false;
					if (!m_oScroller.isFinished())
					{
						// A touch during a settle stops the page where it is and drags from there.
						m_oScroller.forceFinished(true);
						beginDrag();
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// With a slop of 16, a DOWN at y 100 and a MOVE to 120 exceed it by 4 and start
				// the drag. The delta is the last y minus the new y, so a finger moving up raises
				// the flip distance toward the next page.
				if ( !m_bDragging && (Math.abs(fPos - m_fDownPos) > m_iTouchSlop) )
					beginDrag();
				if (m_bDragging)
					drag(m_fLastPos - fPos);
				m_fLastPos = fPos;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (m_bDragging)
					release(oEvent.getActionMasked() == MotionEvent.ACTION_CANCEL);
				m_bDragging = false;
				// The tracker is recycled and nulled after every gesture; the next event obtains a
				// new one.
				m_oVelocityTracker.recycle();
				m_oVelocityTracker = null;
				break;
		}
	}

	private void beginDrag()
	{
		m_bDragging = true;
		m_iDragStartPage = m_iCurrentPage;
		// The raw distance starts from the shown distance, so the first drag step does not jump.
		m_fRawDistance = m_fFlipDistance;

		ViewParent oParent = getParent();
		if (oParent != null)
			oParent.requestDisallowInterceptTouchEvent(true);
	}

	/**
	 * Past the first or the last page the over-flipper gets the overshoot (negative before the
	 * first page, positive after the last) and returns the overshoot to show.
	 */
	private void drag(float fDelta)
	{
		float fDim = getPageDimension();
		float fLast = (m_iPageCount - 1) * fDim;

		// The raw distance stays within one page of the start page: from page 2 of an 800 px view
		// it is held between 800 and 2400.
		m_fRawDistance = Math.max((m_iDragStartPage - 1) * fDim, Math.min(m_fRawDistance + fDelta, (m_iDragStartPage + 1) * fDim));

		if (m_fRawDistance < 0)
			m_fFlipDistance = m_oOverFlipper.calculate(fDim, m_fRawDistance, fDim * MAX_OVERFLIP_FRACTION);
		else if (m_fRawDistance > fLast)
			m_fFlipDistance = fLast + m_oOverFlipper.calculate(fDim, m_fRawDistance - fLast, fDim * MAX_OVERFLIP_FRACTION);
		else
		{
			// Coming back into range ends the over-flip, so a glow is released and the count
			// restarts.
			if (m_oOverFlipper.getTotalOverFlip() != 0)
				m_oOverFlipper.overFlipEnded();
			m_fFlipDistance = m_fRawDistance;
		}

		positionPages();
	}

	/**
	 * A fling, or a drag past half a page, flips to the neighbour page in its direction; otherwise
	 * (and on cancel) the drag start page settles back.
	 */
	private void release(boolean bCancelled)
	{
		float fDim = getPageDimension();
		int iTarget = m_iDragStartPage;

		if (!bCancelled)
		{
			// The velocity is in pixels per second, capped at the maximum fling velocity.
			m_oVelocityTracker.computeCurrentVelocity(1000, m_iMaxFlingVelocity);
			float fVelocity = m_oVelocityTracker.getYVelocity();
			float fOffset = m_fFlipDistance - m_iDragStartPage * fDim;

			// A fling wins over the offset; negative velocity means the finger moved up, so the
			// next page. Without a fling, an offset of 500 px on an 800 px page passes the 400 px
			// half and flips forward as well.
			if (Math.abs(fVelocity) > m_iMinFlingVelocity)
				iTarget += (fVelocity < 0) ? (1) : (-1);
			else if (Math.abs(fOffset) > fDim / 2)
				iTarget += (fOffset > 0) ? (1) : (-1);
		}

		// Ends the over-flip before settling, so the glow releases even when the target does not
		// change.
		m_oOverFlipper.overFlipEnded();

		// At the ends the clamp keeps the target: flinging past the last page settles back on it.
		iTarget = clampPage(iTarget);
		// Set before the animation starts, so the neighbours of the target are already children
		// while it settles.
		setCurrentPage(iTarget);

		int iFrom = Math.round(m_fFlipDistance);
		int iDelta = Math.round(iTarget * fDim) - iFrom;
		// The settle runs from the shown distance, so a rubber-band overshoot of -100 at page 0
		// animates back to 0.
		m_oScroller.startScroll(0, iFrom, 0, iDelta, SETTLE_DURATION);
		postInvalidateOnAnimation();
	}

	/**
	 * Rebuilds the pages from the adapter. When keeping the page, an adapter with stable ids finds
	 * the current page's item id again; otherwise the page index is kept, clamped to the new count.
	 */
	private void refresh(boolean bKeepPage)
	{
		// A refresh during a gesture ends the drag; later moves must pass the slop again.
		m_bDragging = false;

		for (Page oPage : m_lPages)
		{
			removeView(oPage.vView);
			// Old views are recycled only when the adapter is the same; after setAdapter their
			// view types would not match.
			if (bKeepPage)
				recycle(oPage);
		}
		m_lPages.clear();

		int iOldCount = m_iPageCount;
		m_iPageCount = (m_oAdapter == null) ? (0) : (m_oAdapter.getCount());

		int iPage = bKeepPage ? clampPage(m_iCurrentPage) : 0;
		// The old count must be above 0 because the page id is only recorded while there are
		// pages. If the item with that id moved from index 3 to 5, the page follows it to 5; if it
		// is gone, the clamped old index stays.
		if ( bKeepPage && (iOldCount > 0) && m_oAdapter.hasStableIds() )
		{
			for (int i = 0; i < m_iPageCount; ++i)
			{
				if (m_oAdapter.getItemId(i) == m_lCurrentPageId)
				{
					iPage = i;
					break;
				}
			}
		}

		updateEmptyView();
		// m_lPages was emptied above, so flipTo rebuilds every page within one of iPage.
		flipTo(iPage);
	}

	/**
	 * Keeps as children the pages within one of the current page, recycling the others.
	 */
	private void setCurrentPage(int iPage)
	{
		m_iCurrentPage = iPage;
		// With no pages the id is left as it was; the adapter may then be null.
		if (m_iPageCount > 0)
			m_lCurrentPageId = m_oAdapter.getItemId(iPage);

		// The loop runs backwards so remove(i) does not skip the page after a removed one.
		for (int i = m_lPages.size() - 1; i >= 0; --i)
		{
			Page oPage = m_lPages.get(i);
			if (Math.abs(oPage.iIndex - iPage) > 1)
			{
				removeView(oPage.vView);
				recycle(oPage);
				m_lPages.remove(i);
			}
		}

		// Page 0 of 5 keeps pages 0 and 1; page 4 keeps 3 and 4; with no pages the upper bound is
		// -1 and nothing is added.
		for (int iIndex = Math.max(0, iPage - 1); iIndex <= Math.min(m_iPageCount - 1, iPage + 1); ++iIndex)
		{
			boolean bActive = false;
			for (Page oPage : m_lPages)
				bActive |= (oPage.iIndex == iIndex);
			if (!bActive)
				m_lPages.add(obtainPage(iIndex));
		}

		positionPages();
	}

	private Page obtainPage(int iIndex)
	{
		Page oPage = new Page();
		oPage.iIndex = iIndex;
		oPage.iType = m_oAdapter.getItemViewType(iIndex);

		View vRecycled = null;
		// A type outside the recycle lists, such as a negative one, gets no reused view and is
		// never recycled.
		if ( (oPage.iType >= 0) && (oPage.iType < m_lRecycled.size()) && !m_lRecycled.get(oPage.iType).isEmpty() )
			vRecycled = m_lRecycled.get(oPage.iType).remove(m_lRecycled.get(oPage.iType).size() - 1);

		// The adapter gets any recycled view of the same type to rebind, or null to make a new
		// one.
		oPage.vView = m_oAdapter.getView(iIndex, vRecycled, this);
		addView(oPage.vView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return oPage;
	}

	private void recycle(Page oPage)
	{
		if ( (oPage.iType >= 0) && (oPage.iType < m_lRecycled.size()) )
			m_lRecycled.get(oPage.iType).add(oPage.vView);
	}

	private void positionPages()
	{
		float fDim = getPageDimension();
		for (Page oPage : m_lPages)
			oPage.vView.setTranslationY(oPage.iIndex * fDim - m_fFlipDistance);
		invalidate();
	}

	private void updateEmptyView()
	{
		if (m_vEmpty != null)
			m_vEmpty.setVisibility((m_iPageCount == 0) ? (View.VISIBLE) : (View.GONE));
	}

	private int clampPage(int iPage)
	{
		return Math.max(0, Math.min(iPage, m_iPageCount - 1));
	}

	private float getPageDimension()
	{
		// The height, because pages flip vertically; a zero height puts every page at the same
		// place.
		return getHeight();
	}

	private static class Page
	{
		int iIndex;
		int iType;
		View vView;
	}

	private static final int SETTLE_DURATION = 300; // ms
	private static final float MAX_OVERFLIP_FRACTION = 0.25f; // of the page dimension

	private final int m_iTouchSlop;
	private final int m_iMinFlingVelocity;
	private final int m_iMaxFlingVelocity;
	private final Scroller m_oScroller;

	private ListAdapter m_oAdapter = null;
	private final ArrayList<ArrayList<View>> m_lRecycled = new ArrayList<ArrayList<View>>();
	private final ArrayList<Page> m_lPages = new ArrayList<Page>();
	private View m_vEmpty = null;
	private OverFlipper m_oOverFlipper = null;

	private int m_iPageCount = 0;
	private int m_iCurrentPage = 0;
	/**
	 * The adapter's id of the current page, so refresh can find the same item after the data
	 * changes.
	 */
	private long m_lCurrentPageId = 0;
	private float m_fFlipDistance = 0;

	private VelocityTracker m_oVelocityTracker = null;
	private boolean m_bDragging = false;
	private int m_iDragStartPage = 0;
	/**
	 * Where the finger has taken the pages before the over-flipper adjusts it; m_fFlipDistance is
	 * what is shown.
	 */
	private float m_fRawDistance = 0;
	private float m_fDownPos = 0;
	private float m_fLastPos = 0;

	private final DataSetObserver m_oObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			// A change and an invalidation both rebuild the pages, keeping the current item where
			// possible.
			refresh(true);
		}

		@Override
		public void onInvalidated()
		{
			refresh(true);
		}
	};
}
