/*
 * Supplies the terms-of-use screen as a fragment. Each onCreateView call builds a new
 * TermsOfUseView, keeps it in a field, and returns it wrapped in an AnimatableView.
 */
package it.gardevel.mt.ui.fragment.termsofuse;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class TermsOfUseFragment extends BaseFragment
{
	/**
	* Class constructor.
	*
	* @param oActivity  The activity this fragment will belong to.
	*/
	public TermsOfUseFragment( BaseActivityLevel5WithFragmentSupport oActivity )
	{
		// The base fragment receives this string as the screen's name.
		super( oActivity, "Terms of Use Screen" );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// The hosting activity is the context for both the wrapper and the inner view.
		Context oContext = getActivity();
		AnimatableView oAnimatableView = new AnimatableView( oContext );
		
		// Instance the main view
		m_oView = new TermsOfUseView( oContext, this );
		
		// Setup view
		oAnimatableView.setRootChildView( m_oView );
		
		return( oAnimatableView );
	}
	
	private TermsOfUseView m_oView = null;
}
