package it.up.core.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Keeps the best fix seen so far in m_oLastKnownLocation and uses it as both cache and comparison
 * baseline.
 */
public class LocationWatcher implements LocationListener
{
	/**
	 * The value is in milliseconds (120000) to match differences of Location.getTime().
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	private Context   m_oContext = null;
	private Location  m_oLastKnownLocation = null;

	/**
	 * constructor
	 * 
	 * @param ctx the context for the activity
	 */
	public LocationWatcher( Context ctx )
	{
		m_oContext = ctx;
	}


	/**
	 * @return the last know location for the device
	 */
	public Location lastKnownLocation()
	{
		// The providers are queried only while no fix is held, GPS first and then network. The
		// result is null when neither has a fix.
		if ( m_oLastKnownLocation == null )
		{
			LocationManager oLocationManager =
				(LocationManager) m_oContext.getSystemService( Context.LOCATION_SERVICE );

			m_oLastKnownLocation =
				oLocationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );

			if ( m_oLastKnownLocation == null )
				m_oLastKnownLocation =
					oLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
		}

		return
			m_oLastKnownLocation;
	}

	/**
	 * start observing the location for the device
	 */
	public void startWatchingLocation()
	{
		LocationManager oLocationManager =
			(LocationManager) m_oContext.getSystemService( Context.LOCATION_SERVICE );

		// Providers the device lacks are skipped. With a null Looper, callbacks arrive on the
		// calling thread's Looper, so that thread must have one.
		if ( oLocationManager.getProvider( LocationManager.NETWORK_PROVIDER ) != null )
			oLocationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				30, /*milliseconds*/
				5, /*meters*/
				this,
				null );

		if ( oLocationManager.getProvider( LocationManager.GPS_PROVIDER ) != null )
			oLocationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				25, /*milliseconds*/
				5, /*meters*/
				this,
				null );
	}

	/**
	 * stop observing the location for the device
	 */
	public void stopWatchingLocation()
	{
		// Both providers were registered with this same listener, so one removeUpdates stops both.
		LocationManager oLocationManager =
			(LocationManager) m_oContext.getSystemService( Context.LOCATION_SERVICE );

		oLocationManager
			.removeUpdates( this );
	}


	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation( Location location, Location currentBestLocation )
	{
		// A fix more than two minutes newer wins and one more than two minutes older loses.
		// Otherwise a fix wins if it is more accurate, or newer and not less accurate, or newer,
		// from the same provider and at most 200 m worse.
		if ( currentBestLocation == null )
			// A new location is always better than no location
			return
				true;

		// Check whether the new location fix is newer or older
		long timeDelta =
			location.getTime() - currentBestLocation.getTime();

		boolean isSignificantlyNewer =
			timeDelta > TWO_MINUTES;

		boolean isSignificantlyOlder =
			timeDelta < -TWO_MINUTES;

		boolean isNewer =
			timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		// because the user has likely moved
		if ( isSignificantlyNewer )
			return
				true;
		
		// If the new location is more than two minutes older, it must be worse
		else if ( isSignificantlyOlder )
			return
				false;
		
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int)( location.getAccuracy() - currentBestLocation.getAccuracy() );

		// getAccuracy is a radius in meters, so a larger value is worse. The int cast truncates
		// toward zero, so 4.6 − 4.0 gives 0 and counts as equal accuracy.
		boolean isLessAccurate =
			accuracyDelta > 0;

		boolean isMoreAccurate =
			accuracyDelta < 0;

		boolean isSignificantlyLessAccurate =
			accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider =
			isSameProvider( location.getProvider(), currentBestLocation.getProvider() );

		// Determine location quality using a combination of timeliness and accuracy
		return
			isMoreAccurate ||
			isNewer &&
			!isLessAccurate ||
			isNewer &&
			!isSignificantlyLessAccurate &&
			isFromSameProvider;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2)
	{
		// Two null providers count as the same provider.
		if ( provider1 == null )
			return
				provider2 == null;
		
		return
				provider1.equals( provider2 );
	}

	
	// LocationListener methods
	// callbacks from LocationManager.requestLocationUpdates
	// in startWatchingLocation
	
	@Override
	public void onLocationChanged(Location location)
	{
		// A fix that is not better is dropped, so the cached location can lag behind the newest
		// callback.
		if ( isBetterLocation( location, m_oLastKnownLocation ) )
			m_oLastKnownLocation = location;
	}


	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
