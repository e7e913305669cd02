/*
 * Home screen fragment: its view is a HomeView page flipper, and it adds a settings action to the
 * action bar that opens the "settings" secondary screen when tapped.
 */
package it.gardevel.mt.ui.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.activity.secondary.SecondaryActivity;
import it.gardevel.mt.ui.fragment.BaseFragment;
import it.up.core.i18n.I18n;

public class HomeFragment
	extends BaseFragment
	implements MenuItem.OnMenuItemClickListener
{
	// Constructor
	public HomeFragment(
			BaseActivityLevel5WithFragmentSupport oActivity
			)
	{
		super(oActivity, "Home Screen");  // !!! TRANSLATION !!!
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState
			)
	{
		return new HomeView(getActivity());
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onSetupActionBar(
			Menu menu
			)
	{
		super.onSetupActionBar(menu);

		// The item is kept in a field so onMenuItemClick can recognise it by identity; it always
		// shows as an icon in the bar.
		m_oSettingsMenuItem = menu.add(I18n.trc("Settings", "MainActivity"));  // !!! TRANSLATION !!!
		m_oSettingsMenuItem.setIcon(R.drawable.icon_settings);
		m_oSettingsMenuItem.setOnMenuItemClickListener(this);
		m_oSettingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onMenuItemClick(
			MenuItem oItem
			)
	{
		boolean bHandled = false;

		// Any other item returns false, leaving it to other handlers.
		if (oItem == m_oSettingsMenuItem)
		{
			SecondaryActivity.display("settings", getActivity());
			bHandled = true;
		}

		return bHandled;
	}

	/**
	 * Null until onSetupActionBar runs, so no item matches before then.
	 */
	private MenuItem m_oSettingsMenuItem;
}
