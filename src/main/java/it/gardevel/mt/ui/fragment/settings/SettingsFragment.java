/*
 * Shows the settings screen: onCreateView builds a SettingsView bound to this fragment and makes
 * it the root child of an AnimatableView.
 */
package it.gardevel.mt.ui.fragment.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

/**
 * The Settings fragment.
 */
public class SettingsFragment
    extends BaseFragment
{

  // Data
  // ====

  private SettingsView m_oView = null;


  // Construction/Destruction
  // ========================

  public SettingsFragment( BaseActivityLevel5WithFragmentSupport oActivity )
  {
    super(oActivity, "Settings Screen");
  }


  // Operations
  // ==========

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Context ctx = getActivity();

    AnimatableView av = new AnimatableView(ctx);
    // Passing this lets the view's buttons reach the activity through
    // getBaseActivityLevel5WithFragmentSupport to push new fragments.
    m_oView = new SettingsView(ctx, this);
    av.setRootChildView(m_oView);
    return av;
  }

}
