package it.gardevel.mt.ui.fragment.ontheroad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.FirstLevelFragment;

/**
  * On the road fragment (shows the on the road buttons).
  */
public class OnTheRoadFragment
	extends FirstLevelFragment
	{
	//
	// Constructor
	//

    /**
      * Creates the on the road fragment.
      */
	public OnTheRoadFragment (BaseActivityLevel5WithFragmentSupport oActivity)
		{
		// The second argument is this screen's name, passed to the base class.
		super (oActivity,"On The Road Screen");
		}

	//
	// Base class overrides
	//

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		Context ctx = getActivity ();
		// A fresh view is built each time the view is created. The fragment keeps no reference to
		// it.
		return new OnTheRoadView (ctx,this);
		}

	}
