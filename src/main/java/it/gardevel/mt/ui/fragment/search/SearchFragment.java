/*
 * Fragment for the search screen. It keeps the startup parameters it is given, and when its view
 * is created it wraps a new SearchView in an AnimatableView with a solid background. It starts the
 * search right away and forwards action bar setup to that SearchView once one exists.
 */
package it.gardevel.mt.ui.fragment.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class SearchFragment extends BaseFragment
{
	private SearchView m_oView;
	private SearchViewStartupParameters m_oParameters = null;
	
	public SearchFragment (BaseActivityLevel5WithFragmentSupport oActivity, SearchViewStartupParameters oParams)
	{
		super(oActivity, "Search Screen");
		
		m_oParameters = oParams;
	}

	/// from BaseFragment	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context ctx = getActivity();
		AnimatableView animatableView = new AnimatableView(ctx);
		animatableView.setBackgroundColor(0xFF000080);
		m_oView = new SearchView(ctx, this, m_oParameters);
		animatableView.setRootChildView(m_oView);
		
		// The search starts as soon as the view is built, so it runs again each time onCreateView
		// runs.
		m_oView.startSearch();
		
		return animatableView;
	}
	
	/// from BaseFragment	
	@Override
	public void onSetupActionBar (Menu menu)
	{
		// m_oView stays null until onCreateView runs, so action bar setup before that does
		// nothing.
		if (m_oView != null)
		{
			m_oView.onSetupActionBar(menu);
		}
	}
}
