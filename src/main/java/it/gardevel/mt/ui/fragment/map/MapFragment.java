package it.gardevel.mt.ui.fragment.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.ui.view.animation.AnimatableView;

/**
 * Forwards each fragment lifecycle call to its MapView before the superclass runs.
 */
public class MapFragment extends BaseFragment
	{
	private MapViewParams			m_oParams;			//	Fragment parameters
	private MapView					m_oMapView;			//	Actual map view
	
	/**
	 * The map view is built once here, and the same instance is reused each time onCreateView
	 * runs.
	 */
	public MapFragment(BaseActivityLevel5WithFragmentSupport oActivity,MapViewParams oParams) 
		{
		//	Invoke the base class constructor
		super(oActivity,"Map Screen");
		
		//	Save parameters
		m_oParams = oParams;
		
		//	Create the map view
		m_oMapView = new MapView(oActivity,this,m_oParams);
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
		
		
		//	Obtain the current context
		Context oContext = getActivity();
		
		//	Create the wrapper view to do the animations
		AnimatableView oAnimView = new AnimatableView(oContext);
		// The map is wrapped so the fragment can be animated as one view.
		oAnimView.setRootChildView(m_oMapView);
		
		//	Return the animatable view
		return oAnimView;
		}
	
	/**
	 * Map resources are released before the fragment view is torn down.
	 */
	@Override
	public void onDestroyView() 
		{
		//	Perform any cleanup
		m_oMapView.cleanup();
		
		//	Invoke the superclass method
		super.onDestroyView();
		}
	
	@Override
	public void onSetupActionBar(Menu oMenu)
		{
		
		
		//	Let the map view set up the action bar
		m_oMapView.onSetupActionBar(oMenu);
		
		//	Invoke the super class
		super.onSetupActionBar(oMenu);
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
		{
		
					
		if (m_oMapView != null)
			m_oMapView.onFragmentCreate(this,savedInstanceState);
		
		super.onCreate(savedInstanceState);
		}
	
	@Override
	public void onDestroy() 
		{
		if (m_oMapView != null)
			m_oMapView.onFragmentDestroy();

		super.onDestroy();
		}
	
	@Override
	public void onLowMemory()
		{
		
		if (m_oMapView != null)
			m_oMapView.onFragmentLowMemory();

		
		super.onLowMemory();
		}
	
	@Override
	public void onPause() 
		{
		if (m_oMapView != null)
			m_oMapView.onFragmentPause();
		
		super.onPause();
		}
	
	@Override
	public void onResume() 
		{
		if (m_oMapView != null)
			m_oMapView.onFragmentResume();

		super.onResume();
		}
	
	/**
	 * Map state is written into the same bundle the fragment saves.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
		{
		if (m_oMapView != null)
			m_oMapView.onFragmentSaveInstanceState(outState);
				
		super.onSaveInstanceState(outState);
		}
	}
