/*
 * Sets up process-wide services once, when Android creates the application object. onCreate picks
 * the language, makes the data, cache and temporary folders, then starts the data model with that
 * language, the folders and a device id, and starts its login before the weather, analytics and
 * offline map services. Activities report resume and pause through activityResumed and
 * activityPaused, which must be paired: a shared counter starts location watching on the first
 * resume and stops it when the last resumed activity pauses.
 */
package it.gardevel.mt;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.googleanalytics.GATracker;
import it.gardevel.mt.core.offlinemap.OfflineMapManager;
import it.gardevel.mt.core.weather.WeatherProvider;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.up.core.i18n.I18n;
import it.up.core.location.LocationWatcher;
import it.up.core.utils.FileUtils;
import it.up.core.utils.StringUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * The application: the start of the app. It loads the translations, makes the data, cache and
 * temporary folders, starts the data model with its login and the weather, analytics and offline
 * map services, and watches the location while an activity is running.
 */
public class MT extends Application
{
	/**
	 * Set only in onCreate, so instance() returns null before the application object is created.
	 */
	private static MT		m_oInstance = null;

	private LocationWatcher	m_oLocationWatcher = null;
	/**
	 * Number of activities between activityResumed and activityPaused; an unpaired call leaves it
	 * off by one and watching never stops or never restarts.
	 */
	private int				m_iResumedActivityCount = 0;

	public static MT instance()
	{
		return m_oInstance;
	}

	public static void log(String szText)
	{
		Log.v("MT", szText);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned before any service starts, so instance() already works while they initialise.
		m_oInstance = this;

		// Only Italian and German have translations: any other language gets the English text
		String szLanguage = Locale.getDefault().getLanguage();
		if (!szLanguage.equals("it") && !szLanguage.equals("de"))
			szLanguage = "en";
		I18n.loadResources("it.gardevel.mt.i18n.Messages", Locale.getDefault());

		String szRootDataPath = getFilesDir().getAbsolutePath();
		String szRootCachePath = getCacheDir().getAbsolutePath();
		String szRootTemporaryPath = FileUtils.appendPathComponent(szRootCachePath, "tmp");
		// The temporary folder lives under the cache folder, so both are created before the data
		// model receives their paths.
		FileUtils.createDirectory(szRootDataPath);
		FileUtils.createDirectory(szRootCachePath);
		FileUtils.createDirectory(szRootTemporaryPath);

		new DataModel().init(getApplicationContext(), szLanguage, szRootDataPath, szRootCachePath, szRootTemporaryPath, uniqueDeviceId());
		// The login request needs the data model that init has just set up, so these two calls
		// keep this order.
		DataModel.instance().startLoginRequest();

		WeatherProvider.init(this, szLanguage);
		GATracker.init(this);
		OfflineMapManager.init(this, szRootDataPath);

		// The watcher is only created here; it starts watching on the first activityResumed.
		m_oLocationWatcher = new LocationWatcher(this);
	}

	@Override
	public void onTerminate()
	{
		DataModel.instance().cleanup();
		WeatherProvider.done();
		GATracker.done();
		OfflineMapManager.done();
		super.onTerminate();
	}

	/**
	 * The Android id of the device, else an id made once and kept in the preferences.
	 */
	private String uniqueDeviceId()
	{
		String szId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The preferences are read only when ANDROID_ID is null or empty.
		if (!StringUtils.isNullOrEmpty(szId))
			return szId;

		SharedPreferences oPreferences = getSharedPreferences("MT", MODE_PRIVATE);
		szId = oPreferences.getString("uniqueDeviceId", null);
		if (szId == null)
		{
			// Made once and written with commit, which writes synchronously, so later starts read
			// the same id back.
			szId = UUID.randomUUID().toString();
			oPreferences.edit().putString("uniqueDeviceId", szId).commit();
		}
		return szId;
	}

	public Location lastKnownLocation()
	{
		return m_oLocationWatcher.lastKnownLocation();
	}

	public void activityResumed(Activity oActivity)
	{
		// The post-increment tests the old count: going from 0 to 1 starts location watching and
		// an analytics session, and a second resumed activity (1 to 2) starts neither.
		if (m_iResumedActivityCount++ == 0)
		{
			m_oLocationWatcher.startWatchingLocation();
			GATracker.instance().startSession();
		}
	}

	public void activityPaused(Activity oActivity)
	{
		// The pre-decrement tests the new count: from 1 to 0 the watching stops, from 2 to 1 it
		// goes on.
		if (--m_iResumedActivityCount == 0)
			m_oLocationWatcher.stopWatchingLocation();
	}

	public void freeMemory()
	{
		DataModel.instance().cachedImageDownloader().freeMemory();
		System.gc();
	}

	public void switchToMainActivity(Activity oActivity)
	{
		oActivity.startActivity(new Intent(oActivity, MainActivity.class));
	}
}
