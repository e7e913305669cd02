/*
 * Explore screen fragment: the constructor passes its activity and the "Explore Screen" name to
 * FirstLevelFragment, and onCreateView ignores the inflater, container and saved state and returns
 * a fresh ExploreView built on the hosting activity.
 */
package it.gardevel.mt.ui.fragment.explore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.FirstLevelFragment;

public class ExploreFragment extends FirstLevelFragment
  {
  public ExploreFragment(final BaseActivityLevel5WithFragmentSupport oActivity)
    {
    super(oActivity, "Explore Screen");
    }
  
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
    Context ctx = getActivity(); 
    return new ExploreView(ctx);
    }
  }
