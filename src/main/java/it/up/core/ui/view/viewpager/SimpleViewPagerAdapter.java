/*
 * Bridges a page provider to PagerAdapter, with each page's View serving as its own key object.
 * instantiateItem gets a view from the provider and adds it to the container. destroyItem removes
 * the view and tells the provider, and getItemPosition asks the provider where each view now sits
 * after a data change.
 */
package it.up.core.ui.view.viewpager;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class SimpleViewPagerAdapter extends PagerAdapter {
	private SimpleViewPagerPageProvider m_oProvider;
	
	public SimpleViewPagerAdapter(SimpleViewPagerPageProvider oProvider) {
		m_oProvider=oProvider;
	}
	
	@Override
	public int getCount() {
		return m_oProvider.getPagerPageCount();
	}
	
	@Override
	public int getItemPosition(Object oObject) {
		// Null or non-View keys get POSITION_NONE, so the pager drops them.
		if (oObject==null || !View.class.isAssignableFrom(oObject.getClass()))
			return POSITION_NONE;
		View oView=(View)oObject;
		int iPos=m_oProvider.getPagerViewPosition(oView);
		// A negative position from the provider means the view is gone, and the pager will destroy
		// it.
		if (iPos<0) return POSITION_NONE;
		return iPos;
	}
	
	@Override
	public void destroyItem(ViewGroup oContainer,int iPosition,Object oObject) {
		if (oObject==null) return;
		if (!View.class.isAssignableFrom(oObject.getClass())) {
			Log.d("SimpleViewPagerAdapter","WRONG ITEM TYPE! Type is "+oObject.getClass().getName());
			return;
		}
		View oView=(View)oObject;
		oContainer.removeView(oView);
		m_oProvider.pagerViewDetached(oView,iPosition);
	}
	
	@Override
	public Object instantiateItem(ViewGroup oContainer,int iPosition) {
		View oView=m_oProvider.createPagerView(iPosition);
		// A null view is handed back without being added to the container.
		if (oView==null) return null;
		oContainer.addView(oView);
		return oView;
	}
	
	@Override
	public boolean isViewFromObject(View oView,Object oObject) {
		// Keys are the views themselves, so identity comparison is enough.
		return oView==oObject;
	}

}
