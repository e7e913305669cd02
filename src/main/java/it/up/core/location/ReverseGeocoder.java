/*
 * Runs Android Geocoder reverse lookups off the main thread and reports each result to registered
 * listeners. lookupLocation creates a LookupTask, keeps it in a list and executes it. The task
 * fills in addresses, a success flag and an error text in doInBackground. Then onPostExecute calls
 * lookupCompleted, which drops the task from the list and, if any listener is registered, packs
 * those results into a Response. cleanup, also run from finalize, clears the listeners and aborts
 * pending tasks; later calls to the other methods would hit the collections it nulls.
 */
package it.up.core.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import it.up.core.tools.ListenerSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReverseGeocoder
{
	private Context    m_oContext       = null;
	private Locale     m_oLocale        = null;
	/**
	 * Pending tasks are kept here so that cleanup can abort them; lookupCompleted or
	 * lookupCanceled removes each one.
	 */
	private ArrayList<LookupTask> m_oLookupTasks = null;

	private ListenerSet<OnReverseGeocodingCompletedListener> m_oListenerSet = null;

	public interface OnReverseGeocodingCompletedListener
	{
		void onReverseGeocodingComplete( ReverseGeocoder oGeocoder, ReverseGeocoder.Response response );
	}


	/**
	 * constructor
	 */
	public ReverseGeocoder( Context oContext, Locale oLocale )
	{
		m_oContext =
			oContext;

		m_oLocale =
			oLocale;

		m_oLookupTasks =
			new ArrayList<LookupTask>();
		
		m_oListenerSet =
			new ListenerSet<OnReverseGeocodingCompletedListener>();
	}
	
	@Override 
	public void finalize() throws Throwable
	{
		cleanup();

		super.finalize();
	}
	
	/**
	 * release all resources
	 */
	public void cleanup()
	{
		if ( m_oListenerSet != null )
		{
			m_oListenerSet.clear();
			
			m_oListenerSet =
				null;
		}

		if ( m_oLookupTasks != null )
		{
			// Tasks are aborted before the list is nulled, because an aborted task skips its
			// callback, and that callback would otherwise reach a null list.
			for ( LookupTask l : m_oLookupTasks )
				l.abort();
			
			m_oLookupTasks.clear();
			
			m_oLookupTasks =
				null;
		}
	}
	
	/**
	 * @param l listener for reverse geocoding completion
	 */
	public void addListener( OnReverseGeocodingCompletedListener l )
	{
		m_oListenerSet.addListener( l );
	}

	/**
	 * @param l listener for reverse geocoding completion
	 */
	public void removeListener( OnReverseGeocodingCompletedListener l )
	{
		m_oListenerSet.removeListener( l );
	}

	/**
	 * starts an asynchronous reverse geocoding of the given coordinates
	 */
	public void lookupLocation( double latitude, double longitude )
	{
		LookupTask lt;
		
		lt =
			new LookupTask( this, m_oContext, m_oLocale, new LatLong( latitude, longitude ) );
		
		m_oLookupTasks
			.add( lt );
		
		// doInBackground ignores the single null parameter.
		lt.execute( new Void[1] );
	}

	/**
	 * Runs only when a task is cancelled other than through abort; it drops the task without
	 * notifying listeners.
	 */
	public void lookupCanceled( LookupTask lt )
	{
		m_oLookupTasks.remove( lt );
	}
	
	public void lookupCompleted( LookupTask lt )
	{
		Response r;

		m_oLookupTasks.remove( lt );

		if ( m_oListenerSet.hasListeners() )
		{
			r =
				new Response();

			r.addresses =
				lt.addresses();

			r.success =
				lt.success();

			r.error =
				lt.error();

			r.location =
				lt.location();

			// The listener method is named here by a string, so this string has to match the
			// interface method's name.
			m_oListenerSet
				.invokeMethodOnAllListeners( "onReverseGeocodingComplete", this, r );
		}
	}

	/**
	 * data structure for onReverseGeocodingCompletedListener
	 */
	public class Response
	{
		public boolean success;
		public String  error;
		/** result in the user defined locale (as passed in constructor) */
		public List<Address> addresses;
		/** original location for this call (parameter of lookupLocation) */
		public LatLong location;
	}
	

	private class LookupTask extends AsyncTask< Void, Void, Void>
	{
		private Context    m_oContext       = null;
		private Locale     m_oLocale        = null;
		private LatLong    m_oLocation      = null;
		private boolean    m_bSuccess       = false;
		/**
		 * Remains the error text unless doInBackground overwrites it on success or on IOException.
		 */
		private String     m_szError        = "Aborted";
		private List<Address>
		                   m_lAddresses     = null;

		private ReverseGeocoder
		                   m_oGeocoder      = null;
		
		/**
		 * abort clears this flag so that neither onCancelled nor onPostExecute calls back into the
		 * geocoder after cleanup.
		 */
		private boolean    m_bTriggerResponse = true;
		

		public LookupTask( ReverseGeocoder c, Context ctx, Locale l, LatLong ll )
		{
			m_oGeocoder =
				c;
			
			m_oContext =
				ctx;
			
			m_oLocale =
				l;
			
			m_oLocation =
				ll;
		}
		
		public LatLong location()
		{
			return
				m_oLocation;
		}
		
		public boolean success()
		{
			return
				m_bSuccess;
		}
		
		public String error()
		{
			return
				m_szError;
		}
		
		public List<Address> addresses()
		{
			return
				m_lAddresses;
		}
		
		public void abort()
		{
			// cancel(false) does not interrupt a running lookup; once the lookup returns,
			// AsyncTask calls onCancelled instead of onPostExecute.
			cancel( false );
			
			m_bTriggerResponse =
				false;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			Geocoder g =
				new Geocoder( m_oContext, m_oLocale );

			m_lAddresses =
				null;

			// Asks for at most 100 addresses. The fields written here on the worker thread are
			// read in onPostExecute on the main thread, which AsyncTask runs after this method
			// returns.
			try
			{
				// Call the synchronous getFromLocation() method
				m_lAddresses =
						g.getFromLocation( m_oLocation.latitude, m_oLocation.longitude, 100 );

				m_bSuccess =
						true;

				m_szError =
						"";
			}
			catch ( IOException e )
			{
				// catch network or other I/O problems
				e.printStackTrace();

				m_bSuccess =
						false;

				m_szError =
						e.getLocalizedMessage();
			}

			// a successful call without results is treated as a failure
			if (m_bSuccess && m_lAddresses == null)
			{
				// Only a null list reaches this branch; an empty list still reports success.
				m_bSuccess =
					false;

				m_szError =
					"Reverse geocoding failed";
			}

			return
				null;
		}

		@Override
		protected void onCancelled()
		{
			if ( m_bTriggerResponse )
				m_oGeocoder.lookupCanceled( this );
			
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if ( m_bTriggerResponse )
				m_oGeocoder.lookupCompleted( this );
			
			super.onPostExecute(result);
		}
		
	}
}
