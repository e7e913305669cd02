/*
 * Fragment for the associate municipalities screen. onCreateView builds an
 * AssociateMunicipalitiesView and returns it wrapped as the root child of an AnimatableView,
 * following the same pattern as AboutFragment.
 */
package it.gardevel.mt.ui.fragment.associatemunicipalities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class AssociateMunicipalitiesFragment extends BaseFragment
	{
	private AssociateMunicipalitiesView m_oView;

	public AssociateMunicipalitiesFragment (BaseActivityLevel5WithFragmentSupport oActivity)
		{
		super (oActivity, "Associate Municipalities Screen");
		// Assigned only when onCreateView runs; a fragment whose view was never created keeps it
		// null.
		m_oView = null;
		}

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		Context ctx = getActivity ();
		AnimatableView av = new AnimatableView (ctx);
		m_oView = new AssociateMunicipalitiesView (ctx, this);
		av.setRootChildView (m_oView);
		return av;
		}
	}
