/*
 * Sets up the walking tour screen. Its only override has the object-set base fragment build a
 * WalkingTourView, passing this fragment so the view can hand it to init.
 */
package it.gardevel.mt.ui.fragment.walkingtour;

import android.content.Context;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetFragment;
import it.gardevel.mt.ui.fragment.objectset.ObjectSetView;

public class WalkingTourFragment extends ObjectSetFragment
{
	public WalkingTourFragment( BaseActivityLevel5WithFragmentSupport oActivity )
	{
		super( oActivity, "Walking Tour Screen" );
	}
	
	@Override
	public ObjectSetView createViewInstance( Context context )
	{
		return( new WalkingTourView(context, this) );
	}
}
