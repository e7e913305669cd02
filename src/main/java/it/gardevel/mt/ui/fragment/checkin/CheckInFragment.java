/*
 * Builds the check-in screen: onCreateView puts a CheckInView inside a ScrollView that fills its
 * viewport, then sets that scroll view as the root child of an AnimatableView, which the fragment
 * returns as its view.
 */
package it.gardevel.mt.ui.fragment.checkin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class CheckInFragment extends BaseFragment {

    private CheckInView m_oView;

    public CheckInFragment(BaseActivityLevel5WithFragmentSupport oActivity) {
        super(oActivity, "Check-In Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = getActivity();

        AnimatableView av = new AnimatableView(ctx);

        ScrollView sv = new ScrollView(ctx);

        m_oView = new CheckInView(ctx, this);
        sv.addView(m_oView);
        // When the CheckInView content is shorter than the scroll view, fillViewport stretches it
        // to the full visible height, so short content still fills the screen.
        sv.setFillViewport(true);

        av.setRootChildView(sv);
        return av;
    }

}
