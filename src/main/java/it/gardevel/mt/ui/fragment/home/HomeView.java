/*
 * Page-flipping home view: page zero is a CoverView and each later page is an ArticleView holding
 * two consecutive articles from the DataModel home list. An adapter is built on every attach to
 * the window and released on detach. While it is alive it is registered with the DataModel, and it
 * re-reads the list and refreshes the pages whenever the list update event fires. A black view is
 * shown when there are no pages, and flips past either end rubber-band.
 */
package it.gardevel.mt.ui.fragment.home;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.ui.fragment.home.article.ArticleView;
import it.gardevel.mt.ui.fragment.home.cover.CoverView;
import it.up.core.ui.view.flipview.FlipView;
import it.up.core.ui.view.flipview.OverFlipMode;

import java.util.ArrayList;

public class HomeView
	extends FlipView
{
	public HomeView(
			Context oCtx
			)
	{
		super(oCtx);

		View vEmpty = new View(oCtx);
		vEmpty.setBackgroundColor(Color.BLACK);
		setEmptyView(vEmpty);

		setOverFlipMode(OverFlipMode.RUBBER_BAND);

		setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onAttachedToWindow()
	{
		// A leftover adapter from an earlier attach is unregistered first so the DataModel never
		// holds two listeners for this view.
		if (m_oAdapter != null)
		{
			m_oAdapter.cleanup();
			m_oAdapter = null;
		}
		m_oAdapter = new HomeViewAdapter();

		setAdapter(m_oAdapter);

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Unregistering here stops the DataModel from notifying an adapter whose view is gone; the
		// finalizer only repeats this later.
		m_oAdapter.cleanup();
		m_oAdapter = null;

		setAdapter(null);
	}

	private HomeViewAdapter m_oAdapter = null;

	/**
	 * Page count is one cover plus half the list rounded up, e.g. 5 articles give 1+2+1 = 4 pages,
	 * the last with an empty bottom slot; a null list gives the cover alone.
	 */
	private class HomeViewAdapter
		extends BaseAdapter
		implements DataModel.OnHomeArticleDataModelObjectListUpdatedListener
	{
		public HomeViewAdapter()
		{
			m_oHomeArticleList = DataModel.instance().homeArticleList();

			DataModel.instance().addOnHomeArticleDataModelObjectListUpdatedListener(this);
		}

		@Override
		public void finalize()
				throws Throwable
		{
			cleanup();
			super.finalize();
		}

		public void cleanup()
		{
			DataModel.instance().removeOnHomeArticleDataModelObjectListUpdatedListener(this);
		}

		// BaseAdapter
		public int getCount() { return (m_oHomeArticleList == null) ? (1) : (1 + m_oHomeArticleList.size() / 2 + (m_oHomeArticleList.size() % 2)); }
		public Object getItem(int position) { return position; }
		public long getItemId(int position) { return position; }
		public boolean hasStableIds() { return true; } // all our items always have the same ID, independently of their data

		@Override
		public int getItemViewType(
				int iPosition
				)
		{
			// Two view types, cover and article, let a recycled view be reused only for the same
			// kind of page.
			return (iPosition == 0) ? (0) : (1);
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		public View getView(
				int iPosition,
				View vRecycled,
				ViewGroup oParentContainer
				)
		{
			if (iPosition == 0)
			{
				if ( (vRecycled == null) || (vRecycled.getClass() != CoverView.class) )
					vRecycled = new CoverView(oParentContainer.getContext());
			}
			else
			{
				ArticleView oView;
				if ((vRecycled != null) && (vRecycled.getClass() == ArticleView.class))
				{
					oView = (ArticleView)vRecycled;
				}
				else
				{
					oView = new ArticleView(oParentContainer.getContext());
					vRecycled = oView;
				}

				// index#2i is at the top, index#(2i+1) is at the bottom
				if (m_oHomeArticleList != null)
				{
					// Page p shows list entries 2(p-1) and 2(p-1)+1, e.g. page 3 shows indexes 4
					// and 5; an index past the end clears that slot.
					int iObjectIndex = (iPosition-1)*2;
					if (m_oHomeArticleList.size() > iObjectIndex)
						oView.setObject1(m_oHomeArticleList.get(iObjectIndex));
					else
						oView.setObject1(null);
					++iObjectIndex;
					if (m_oHomeArticleList.size() > iObjectIndex)
						oView.setObject2(m_oHomeArticleList.get(iObjectIndex));
					else
						oView.setObject2(null);
				}
				else
				{
					oView.setObject1(null);
					oView.setObject2(null);
				}
			}

			return vRecycled;
		}

		// DataModel.OnHomeArticleDataModelObjectListUpdatedListener
		@Override
		public void onHomeArticleDataModelObjectListUpdated(
				ArrayList<DataModelObject> lObjects
				)
		{
			// The list is fetched again from DataModel rather than taken from the argument, then
			// all pages are rebuilt.
			m_oHomeArticleList = DataModel.instance().homeArticleList();
			notifyDataSetChanged();
		}

		private ArrayList<DataModelObject> m_oHomeArticleList = null;
	}
}
