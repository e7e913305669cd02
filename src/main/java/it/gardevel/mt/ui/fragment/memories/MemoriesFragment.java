/*
 * Supplies the first-level memories screen: the constructor passes the hosting activity and the
 * name "Memories Screen" up to FirstLevelFragment, and view creation returns a MemoriesView.
 */
package it.gardevel.mt.ui.fragment.memories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.FirstLevelFragment;

public class MemoriesFragment extends FirstLevelFragment 
{
    public MemoriesFragment(BaseActivityLevel5WithFragmentSupport oActivity)
    {
        super(oActivity, "Memories Screen");
    }

    // ---------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // A new MemoriesView is built on every call, so the previous view's instance is not
        // reused.
        MemoriesView cv = new MemoriesView(getActivity());
        return cv;
    }
}
