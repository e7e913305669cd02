/*
 * Hosts the weather screen: view creation wraps a new MeteoView in an AnimatableView and keeps the
 * MeteoView in a field, and view destruction calls its cleanup before dropping the reference.
 */
package it.gardevel.mt.ui.fragment.meteo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class MeteoFragment extends BaseFragment {

    public MeteoFragment(BaseActivityLevel5WithFragmentSupport oActivity)
    {
        super(oActivity, "Meteo Screen");
    }

    // ---------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context ctx = getActivity();

        AnimatableView av = new AnimatableView(ctx);
        // Kept in a field so onDestroyView can reach the inner view, since the returned view is
        // the wrapper.
        m_oView = new MeteoView(ctx, this);
        av.setRootChildView(m_oView);
        return av;
    }

    @Override
    public void onDestroyView()
    {
        // The null check makes a second destroy, or one without a prior create, do nothing.
        if (m_oView != null)
        {
            m_oView.cleanup();
            m_oView = null;
        }
        super.onDestroyView();
    }

    private MeteoView m_oView = null;
}
