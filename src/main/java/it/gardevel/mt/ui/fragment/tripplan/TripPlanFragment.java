/*
 * Sets up the trip plan screen. It has the object-set base fragment build a TripPlanView, and
 * turns the action bar's left button into a translated "Home" button that switches the main
 * activity to the home fragment.
 */
package it.gardevel.mt.ui.fragment.tripplan;

import android.content.Context;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetFragment;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetView;
import it.up.core.i18n.I18n;

public class TripPlanFragment extends ObjectSetFragment
{
	public TripPlanFragment( BaseActivityLevel5WithFragmentSupport oActivity )
	{
		super( oActivity, "Trip Plan Screen" );
	}
	
	@Override
	public ObjectSetView createViewInstance( Context context )
	{
		return( new TripPlanView(context, this) );
	}
	
	@Override
	public String getActionBarLeftButtonText()
	{
		// The label is translated under the context key used for first-level screens.
		return( I18n.trc("Home", "FirstLevelFragment") ); 
	}
	
	@Override
	public void onActionBarLeftButtonClicked()
	{
		MainActivity.instance().switchToHomeFragment();
	}
}
