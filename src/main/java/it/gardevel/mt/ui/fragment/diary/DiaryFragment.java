/*
 * Hosts the diary screen. onCreateView builds a DiaryView inside an AnimatableView root and keeps
 * it, and onDestroyView cleans it up and drops it. Action bar setup is forwarded to the view only
 * while it exists.
 */
package it.gardevel.mt.ui.fragment.diary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class DiaryFragment extends BaseFragment
{
    public DiaryFragment(BaseActivityLevel5WithFragmentSupport oActivity)
    {
        super(oActivity, "Diary Screen");
    }

    @Override
    public View onCreateView(LayoutInflater oInflater, ViewGroup oContainter, Bundle oSavedInstanceState)
    {
        Context oContext = getActivity();

        AnimatableView oRootView = new AnimatableView(oContext);
        m_oView = new DiaryView(oContext, this);
        oRootView.setRootChildView(m_oView);

        // Requested only after m_oView is set, since onSetupActionBar does nothing while the view
        // is null.
        invalidateActionBar();
        return oRootView;
    }

    @Override
    public void onDestroyView()
    {
        if (m_oView != null)
        {
            m_oView.cleanup();
            // Nulling the field lets onSetupActionBar skip the destroyed view and makes a second
            // destroy call do nothing.
            m_oView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onSetupActionBar(Menu menu)
    {
        if (m_oView != null)
        {
            m_oView.onSetupActionBar(menu);
        }
    }

    //
    // Private data
    //

    private DiaryView m_oView = null;
}
