package it.gardevel.mt.ui.activity;

import android.app.Activity;
import android.os.Bundle;

//-----------------------------------------------
//
// BaseActivityLevel0WithDisabledInstanceStateRestore
//
//-----------------------------------------------
public class BaseActivityLevel0WithDisabledInstanceStateRestore extends Activity
{
	/**
	 * Subclasses still get savedInstanceState as a parameter, but the framework never restores
	 * views from it.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
        
		// Always force a null bundle, we never want to restore an activity's state upon instantiation
		super.onCreate (null);
	}
}
