/*
 * Base fragment for screens that list a set of objects. Each subclass supplies the concrete
 * ObjectSetView, which this fragment wraps in an animatable root. The fragment hands action-bar
 * setup to that view, which decides its menu items, and asks it to release its data-model
 * listeners when the view is torn down.
 */
package it.gardevel.mt.ui.fragment.objectset;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

public abstract class ObjectSetFragment extends BaseFragment {
	private ObjectSetView m_oView = null;
	public ObjectSetFragment(BaseActivityLevel5WithFragmentSupport oActivity, String szScreenName){
		super(oActivity, szScreenName);
	}
	
	public abstract ObjectSetView createViewInstance(Context oContext);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Context oContext = getActivity();
		
		AnimatableView oAnimatableView = new AnimatableView(oContext);
		// The view is stored before invalidateActionBar, so the rebuilt menu can already ask it
		// for items.
		m_oView = createViewInstance(oContext);
		oAnimatableView.setRootChildView(m_oView);
		
		invalidateActionBar();
		
		return oAnimatableView;
	}
	@Override
	public void onDestroyView() {
		// cleanup runs before super so the view stops receiving like and check-in events before
		// the view tree goes away.
		if (m_oView != null){
			m_oView.cleanup();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onSetupActionBar(Menu oMenu) {
		// super is not called; the menu holds only what the view adds, and nothing before the view
		// exists.
		if (m_oView != null){
			m_oView.onSetupActionBar(oMenu);
		}
	}
}
