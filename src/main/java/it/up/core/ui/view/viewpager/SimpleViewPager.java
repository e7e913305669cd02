/*
 * A ViewPager whose pages come from a page provider through a SimpleViewPagerAdapter it builds in
 * its constructor. notifyViewsChanged makes the pager query the provider again for page count and
 * positions.
 */
package it.up.core.ui.view.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SimpleViewPager extends ViewPager {
	private SimpleViewPagerAdapter m_oAdapter;
	
	public SimpleViewPager(Context oContext,SimpleViewPagerPageProvider oProvider) {
		super(oContext);
		m_oAdapter=new SimpleViewPagerAdapter(oProvider);
		setAdapter(m_oAdapter);
	}
	
	/**
	 * Used for inflation from attributes, and sets no adapter, so notifyViewsChanged does nothing
	 * until one is assigned.
	 */
	public SimpleViewPager(Context oContext,AttributeSet oAS) {
		super(oContext,oAS);
	}
	
	public void notifyViewsChanged() {
		PagerAdapter oAdapter=getAdapter();
		if (oAdapter!=null) {
			oAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onMeasure(int iWidthMeasureSpec,int iHeightMeasureSpec) {

		super.onMeasure(iWidthMeasureSpec,iHeightMeasureSpec);
	}
}
