// Stand-in for the AR library's fragment, built on the app's BaseFragment: its view is a
// BeyondarView (no camera) showing the World it is given, with the adapter's labels and the
// click listener.
package com.beyondar.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beyondar.android.view.BeyondarView;
import com.beyondar.android.view.BeyondarViewAdapter;
import com.beyondar.android.view.OnClickBeyondarObjectListener;
import com.beyondar.android.world.World;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;

public class BeyondarFragment extends BaseFragment {
    private World world;
    private BeyondarViewAdapter adapter;
    private OnClickBeyondarObjectListener listener;
    private BeyondarView view;

    /**
     * The library's own fragment cannot depend on the app's activity or BaseFragment, so, unlike
     * it, this stub is built only from that activity and a screen name, both passed to
     * BaseFragment.
     */
    public BeyondarFragment(BaseActivityLevel5WithFragmentSupport activity, String screenName) {
        super(activity, screenName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = new BeyondarView(getActivity());
        view.setBeyondarViewAdapter(adapter);
        view.setOnClickBeyondarObjectListener(listener);
        view.setWorld(world);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (view != null) {
            view.setWorld(null);
            view = null;
        }
        super.onDestroyView();
    }

    public void setWorld(World world) {
        this.world = world;
        if (view != null) view.setWorld(world);
    }

    public World getWorld() { return world; }

    public void setBeyondarViewAdapter(BeyondarViewAdapter adapter) {
        this.adapter = adapter;
        if (view != null) view.setBeyondarViewAdapter(adapter);
    }

    public void setOnClickBeyondarObjectListener(OnClickBeyondarObjectListener listener) {
        this.listener = listener;
        if (view != null) view.setOnClickBeyondarObjectListener(listener);
    }
}
