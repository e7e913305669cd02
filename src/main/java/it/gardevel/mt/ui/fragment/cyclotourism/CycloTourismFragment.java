/*
 * Hosts the cycle-route list screen. onCreateView wraps a new CycloTourismView in an
 * AnimatableView. onDestroyView asks that view to clean up and then drops it. Action bar setup is
 * forwarded to the view only while it exists.
 */
package it.gardevel.mt.ui.fragment.cyclotourism;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class CycloTourismFragment extends BaseFragment {

    private CycloTourismView m_oView = null;

    public CycloTourismFragment(BaseActivityLevel5WithFragmentSupport oActivity) {
        super(oActivity, "CycloTourism Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();

        //
        // AnimatableView, contenente l'effettiva vista CycloTourismView
        //
        AnimatableView av = new AnimatableView(ctx);
        m_oView = new CycloTourismView(ctx, this);
        av.setRootChildView(m_oView);

        return av;
    }

    @Override
    public void onDestroyView() {
        // cleanup aborts any running GPX list request and dismisses the progress dialog. Clearing
        // the field afterwards makes an onSetupActionBar call arriving before the next
        // onCreateView do nothing.
        if (m_oView != null) {
            m_oView.cleanup();
            m_oView = null;
        }

        super.onDestroyView();
    }

    // delega la CycloTourismView alla gestione dell'action bar
    @Override
    public void onSetupActionBar(Menu menu) {
        if (m_oView != null)
            m_oView.onSetupActionBar(menu);
    }

}
