/*
 * Favorites screen fragment: it names itself "Favorites Screen" to ObjectSetFragment and uses
 * createViewInstance to supply a FavoritesView that receives this fragment, which the view then
 * passes on to ObjectSetView.init.
 */
package it.gardevel.mt.ui.fragment.favorites;

import android.content.Context;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetFragment;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetView;

public class FavoritesFragment extends ObjectSetFragment
  {
  public FavoritesFragment(final BaseActivityLevel5WithFragmentSupport oActivity)
    {
    super(oActivity, "Favorites Screen");
    }

  //----------------------------------------------------------------
  //  Implemented:  ObjectSetFragment
  //----------------------------------------------------------------
  @Override public ObjectSetView createViewInstance(Context ctx)
    {
    return new FavoritesView(ctx, this);
    }
  }
