/*
 * Tells the MT singleton when this activity pauses or resumes and asks it to free memory on
 * low-memory callbacks; resumes are reported before super.onResume() and pauses after
 * super.onPause().
 */
package it.gardevel.mt.ui.activity;

import it.gardevel.mt.MT;

public class BaseActivityLevel1WithRunningStateNotifications extends BaseActivityLevel0WithDisabledInstanceStateRestore
{
	@Override
	protected void onPause() {
		super.onPause();
		MT.instance().activityPaused (this);
	}

	@Override
	protected void onResume() {
		MT.instance().activityResumed (this);
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		MT.instance().freeMemory();
		super.onLowMemory();
	}	
}
