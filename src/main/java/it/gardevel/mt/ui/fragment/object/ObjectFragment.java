/*
 * Shows a single data-model object inside an animatable, scrollable container, and offers a map
 * action for it when it has coordinates. onCreateView builds the view tree and passes the object
 * to an ObjectView. It also turns on the options menu, which leads to onSetupActionBar adding the
 * map item. Tapping that item pushes a map fragment limited to this one object.
 */
package it.gardevel.mt.ui.fragment.object;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.gardevel.mt.ui.fragment.map.MapViewParams;
import it.up.core.i18n.I18n;
import it.up.core.ui.view.animation.AnimatableView;

import java.util.ArrayList;

public class ObjectFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener {
	/**
	 * May be null; the view and the menu item then skip it.
	 */
	public DataModelObject m_oObject;
	
	public ObjectFragment(BaseActivityLevel5WithFragmentSupport oActivity, DataModelObject o){
		super(oActivity, "Object Screen");
		m_oObject = o;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Context oContext = getActivity();
		AnimatableView oAnimatableView = new AnimatableView(oContext);
		
		ScrollView oScrollView = new ScrollView(oContext);
		oAnimatableView.setRootChildView(oScrollView);
		// Fill-viewport stretches the content to the full scroll height even when the object view
		// is shorter.
		oScrollView.setFillViewport(true);
		
		LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		LinearLayout oLinearLayout = new LinearLayout(oContext);
		oScrollView.addView(oLinearLayout,  oLayoutParams);
		
		ObjectView oObjectView = new ObjectView(oContext, this);
		oLinearLayout.addView(oObjectView);
		
		if (m_oObject != null){
			oObjectView.setObject(m_oObject);
		}
		
		// Enables menu callbacks so onSetupActionBar can add the map item.
		setHasOptionsMenu(true);
		
		return oAnimatableView;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onSetupActionBar(Menu oMenu) {
		super.onSetupActionBar(oMenu);
		// Both coordinates must be non-zero here; an object at latitude 45.15 and longitude 0 gets
		// no map item.
		if (m_oObject != null && m_oObject.latitude!=0 && m_oObject.longitude!=0){
			MenuItem mi = oMenu.add(I18n.trc("Map", "ObjectFragment"));
			mi.setOnMenuItemClickListener(this);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem oItem) {
		// The map receives a one-element list holding only this object, confined to the Mantova
		// region.
		ArrayList<DataModelObject> l = new ArrayList<DataModelObject>();
		l.add(m_oObject);
		MapViewParams oParams = new MapViewParams();
		oParams.dataModelObjects = l;
		oParams.limitScrollableAreaToMantovaRegion = true;
		oParams.gpx = null;
		oParams.mayUseGoogleMaps = false;
		MainActivity.instance().pushMapFragment(oParams);
		
		// Returning false leaves the click unconsumed, so normal menu handling still runs after
		// the map is pushed.
		return false;
	}
}
