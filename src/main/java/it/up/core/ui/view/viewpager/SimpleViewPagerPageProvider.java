/*
 * Contract that gives a SimpleViewPagerAdapter its page count and views, looks up page positions,
 * and reports views it detaches.
 */
package it.up.core.ui.view.viewpager;

import android.view.View;

public interface SimpleViewPagerPageProvider {
	public int getPagerPageCount();
	public View createPagerView(int iPosition);
	public int getPagerViewPosition(View oView);
	public void pagerViewDetached(View oView,int iExPosition);
}
