/*
 * Fragment for the about screen: its view is an AboutView placed as the root child of an
 * AnimatableView, and that wrapper is what the fragment returns to Android.
 */
package it.gardevel.mt.ui.fragment.about;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class AboutFragment extends BaseFragment
	{
	private AboutView m_oView;

	public AboutFragment (BaseActivityLevel5WithFragmentSupport oActivity)
		{
		super (oActivity, "About Screen");
		// Stays null until onCreateView builds the view.
		m_oView = null;
		}

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		Context ctx = getActivity ();
		AnimatableView av = new AnimatableView (ctx);
		m_oView = new AboutView (ctx, this);
		av.setRootChildView (m_oView);
		return av;
		}
	}
