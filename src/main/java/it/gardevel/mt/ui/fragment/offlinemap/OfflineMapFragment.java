/*
 * Builds the offline map layer list view, wraps it in an animatable container, and passes teardown
 * and action bar setup on to it. The list view exists only after onCreateView has run, so the
 * later callbacks depend on that call having come first.
 */
package it.gardevel.mt.ui.fragment.offlinemap;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

/**
  * Fragment for offline map management.
  */
public class OfflineMapFragment
	extends BaseFragment
	{
	//
	// Private members
	//

	private OfflineMapView m_oView = null;

	//
	// Constructor
	//

	public OfflineMapFragment (BaseActivityLevel5WithFragmentSupport oActivity)
		{
		super (oActivity,"Offline Map Screen");
		}

	//
	// Base class overrides
	//

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		Context ctx = getActivity ();
		m_oView = new OfflineMapView (getActivity (),this);

		// Wrap the offline map view in an animatable view
		AnimatableView av = new AnimatableView (ctx);
		av.setRootChildView (m_oView);
		return av;
		}

	@Override
	public void onDestroyView ()
		{
		// Stops the list's periodic refresh timer before the base class tears the view down, so no
		// item updates run against a destroyed view.
		m_oView.cleanup ();
		super.onDestroyView ();
		}

	@Override
	public void onSetupActionBar (Menu menu)
		{
		m_oView.onSetupActionBar (menu);
		super.onSetupActionBar (menu);
		}

	}
