/*
 * Provides the credits screen: onCreateView builds a CreditsView and sets it as the root child of
 * a new AnimatableView, which becomes the fragment's view. The constructor passes the owning
 * activity and a screen name to BaseFragment.
 */
package it.gardevel.mt.ui.fragment.credits;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class CreditsFragment extends BaseFragment {

    private CreditsView m_oView = null;

    public CreditsFragment(BaseActivityLevel5WithFragmentSupport oActivity) {
        super(oActivity, "Credits Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();

        //
        // AnimatableView, contenente l'effettiva vista CreditsView
        //
        AnimatableView av = new AnimatableView(ctx);
        // A new view is built on every onCreateView call and replaces the one held in the field.
        m_oView = new CreditsView(ctx, this);
        av.setRootChildView(m_oView);

        return av;
    }

}
