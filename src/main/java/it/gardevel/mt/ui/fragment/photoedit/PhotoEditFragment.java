/*
 * Builds the photo editing screen and tears it down. onCreateView wraps a new PhotoEditView in an
 * AnimatableView and returns the wrapper, and onDestroyView cleans that view up before the base
 * teardown. The view field stays null from construction until onCreateView runs, so onDestroyView
 * relies on onCreateView having run first.
 */
package it.gardevel.mt.ui.fragment.photoedit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public class PhotoEditFragment extends BaseFragment
{
    private PhotoEditView m_oView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Context ctx = getActivity();

        AnimatableView av = new AnimatableView(ctx);

        m_oView = new PhotoEditView(ctx, this);

        av.setRootChildView(m_oView);

        return av;
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public PhotoEditFragment(BaseActivityLevel5WithFragmentSupport oActivity)
    {
        super(oActivity, "Photo Edit Screen");

        m_oView = null;
    }

    @Override
    public void onDestroyView()
    {
        // Stops the pending filter previews and recycles the view's bitmaps before the base class
        // tears the view down.
        m_oView.cleanup();
        super.onDestroyView();
    }
}
