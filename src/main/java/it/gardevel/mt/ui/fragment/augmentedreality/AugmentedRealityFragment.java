/*
 * Shows data-model search results as markers in a BeyondAR camera view, placed by their
 * coordinates around the user's last known location. startUpdates builds the World, hooks up
 * marker taps and starts a timer whose ticks call maybeRequestObjectList, which issues a
 * distance-sorted search when the gates it checks allow. Each completed search is reconciled
 * against m_oCurrentObjects, adding new markers and removing ones no longer returned. stopUpdates,
 * reached from onDestroyView and cleanup, stops the timer, aborts any running search and drops the
 * tap listener.
 */
package it.gardevel.mt.ui.fragment.augmentedreality;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beyondar.android.fragment.BeyondarFragment;
import com.beyondar.android.view.BeyondarViewAdapter;
import com.beyondar.android.view.OnClickBeyondarObjectListener;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.GeoObject;
import com.beyondar.android.world.World;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.request.DataModelObjectSearchRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.fragment.object.ObjectFragment;
import it.up.core.location.LatLong;
import it.up.core.tools.SimpleTimer;
import it.up.core.ui.control.Label;
import it.up.core.ui.utils.Display;
import it.up.core.ui.utils.FontUtils;
import it.up.core.ui.view.animation.AnimatableView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class AugmentedRealityFragment extends BeyondarFragment implements SimpleTimer.SimpleTimerListener, DataModelRequest.OnDataModelRequestListener, OnClickBeyondarObjectListener
	{
	private World m_oWorld;
	private SimpleTimer m_oTimer;
	/**
	 * Where the last successfully started search was issued; compared with the current location to
	 * skip searches while the user stays put.
	 */
	private Location m_oLastSearchLocation;
	/**
	 * The search in flight, or null; while non-null it blocks new searches until completion or
	 * stopUpdates clears it.
	 */
	private DataModelObjectSearchRequest m_oRequest;
	private Date m_dtLastRequest;
	/**
	 * Markers now in the world, keyed by "type:id" of their data-model object so repeated results
	 * update rather than duplicate.
	 */
	private HashMap<String, GeoObject> m_oCurrentObjects;

	public AugmentedRealityFragment (BaseActivityLevel5WithFragmentSupport oActivity)
		{
		super (oActivity, "Augmented Reality Screen");
		m_oWorld = null;
		m_oTimer = null;
		m_oLastSearchLocation = null;
		m_oRequest = null;
		m_dtLastRequest = null;
		m_oCurrentObjects = new HashMap<String, GeoObject> ();
		}

	@Override
	public void finalize () throws Throwable
		{
		cleanup ();
		super.finalize ();
		}

	void cleanup ()
		{
		stopUpdates ();
		if (m_oCurrentObjects != null)
			{
			m_oCurrentObjects.clear ();
			m_oCurrentObjects = null;
			}
		}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
        // The superclass builds the AR camera view; it becomes the root child of the
        // AnimatableView wrapper that is returned.
        View v = super.onCreateView (inflater, container, savedInstanceState);
		AnimatableView av = new AnimatableView (getActivity ());
		av.setRootChildView (v);

        setBeyondarViewAdapter (new AugmentedRealityOverlayViewAdapter (getActivity (), this));
		startUpdates ();
		return av;
	    }

	@Override
	public void onDestroyView ()
		{
		stopUpdates ();
		super.onDestroyView ();
		}

	void startUpdates ()
		{
		if (m_oWorld == null)
			createWorld ();
		setOnClickBeyondarObjectListener (this);
		m_oTimer = new SimpleTimer (51966, this);
		m_oTimer.start (5000);
		maybeRequestObjectList ();
		}

	void stopUpdates ()
		{
		if (m_oTimer != null)
			{
			m_oTimer.stop ();
			m_oTimer = null;
			}
		if (m_oRequest != null)
			{
			m_oRequest.abort (true);
			m_oRequest = null;
			}
		setOnClickBeyondarObjectListener (null);
		}

	private void createWorld ()
		{
        m_oWorld = new World (getActivity ());
        m_oWorld.setDefaultBitmap (R.drawable.object_view_image_placeholder);
        setWorld (m_oWorld);
		}

	/**
	 * Re-centres the world on the latest location on every call, then starts a search only if no
	 * search is in flight, the user has moved far enough from the last search, and 20000 ms have
	 * passed since it. Does nothing while the location is unknown.
	 */
	private void maybeRequestObjectList ()
		{
		Location loc = MT.instance ().lastKnownLocation ();
		if (loc != null)
			{
			if (m_oWorld == null)
				createWorld ();
			m_oWorld.setGeoPosition (loc.getLatitude (), loc.getLongitude (), 0);

			// Written as !(d < 0.01), so a NaN distance also counts as moved. Example: a previous
			// search 0.005 away is skipped, while one 0.02 away passes on to the time check.
			if (m_oRequest == null && (m_oLastSearchLocation == null || (!(LatLong.distanceInKm (m_oLastSearchLocation.getLatitude (), m_oLastSearchLocation.getLongitude (), loc.getLatitude (), loc.getLongitude ()) < 0.01))))
				{
				Date dtNow = new Date ();
				// Example: after a request started at t, a tick at t+12000 ms is refused (12000 <
				// 20000); a tick after t+20000 ms goes through.
				if (m_dtLastRequest == null || (dtNow.getTime () - m_dtLastRequest.getTime () >= 20000))
					{
					m_oRequest = new DataModelObjectSearchRequest ();
					m_oRequest.locationToSortByDistanceFrom = new LatLong (loc.getLatitude (), loc.getLongitude ());
					// Asks for one page of 30 records, sorted by distance from the current
					// location.
					m_oRequest.recordsPerPage = 30;
					m_oRequest.addListener (this);
					// If start fails, the listener is detached and the request dropped without
					// touching the timestamps, so the next tick retries with no throttle delay.
					if (!m_oRequest.start ())
						{
						m_oRequest.removeListener (this);
						m_oRequest = null;
						}
					else
						{
						m_dtLastRequest = dtNow;
						m_oLastSearchLocation = loc;
						}
					}
				}
			}
		}

	@Override
	public void onSimpleTimerTimeout (SimpleTimer oTimer)
		{
		maybeRequestObjectList ();
		}

	@Override
	public void onDataModelRequestCompleted (DataModelRequest oRequest)
		{
		// Exact class match: only a DataModelObjectSearchRequest itself is handled, not
		// subclasses.
		if (oRequest != null && oRequest.getClass () == DataModelObjectSearchRequest.class)
			{
			DataModelObjectSearchRequest req = (DataModelObjectSearchRequest) oRequest;
			assert (req == m_oRequest);
			// Cleared before checking success, so a failed search still lets the next tick start a
			// new one.
			m_oRequest = null;
			if (req.succeeded && req.results != null)
				{
				if (m_oWorld == null)
					createWorld ();

				// Remove objects that are no longer in the list
				HashMap<String, GeoObject> hDying = new HashMap<String, GeoObject> ();
				// hDying starts as a copy of every current key; each key seen in the results is
				// removed, and whatever remains afterwards is dropped from the world.
				for (Iterator<String> it = m_oCurrentObjects.keySet ().iterator (); it.hasNext (); )
					{
					String k = it.next ();
					hDying.put (k, m_oCurrentObjects.get (k));
					}

				Location loc = MT.instance ().lastKnownLocation ();
				if (loc != null)
					m_oWorld.setGeoPosition (loc.getLatitude (), loc.getLongitude (), 0);
				GeoObject ex;
				for (DataModelObject o : req.results)
					{
					// Objects at exactly 0,0 are treated as having no position: they get no marker
					// and, if shown before, stay in hDying and are removed.
					if (!(o.longitude == 0 && o.latitude == 0))
						{
						// Example: type 3 and id 42 give "3:42". A duplicate key later in the same
						// results finds the marker just added and is not added twice.
						String szId = String.valueOf (o.type) + ":" + o.id;
						hDying.remove (szId);
						ex = m_oCurrentObjects.get (szId);
						if (ex != null)
						    {
							// If we're testing overlaying, keep on juggling the locations 
							// so they move at every timer refresh
	            			if (Globals.EnableAugmentedRealityTesting && loc != null)
	    	        			ex.setGeoPosition (loc.getLatitude () + (Math.random () - 0.5) * 50.0 / 107817.51838439942, loc.getLongitude () + (Math.random () - 0.5) * 50.0 / 107817.51838439942, 0);
	    	            	}
						else
						    {
								GeoObject ob = new GeoObject ();
	            				ob.dataModelObject = o;

	    		    			int iMarker;
		        				// A missing cat1 defaults to "", which falls through to the
		        				// attrazioni marker like any value other than dormire or mangiare.
		        				String szCat1 = o.customFieldAsString ("cat1", "");
			        			if (szCat1.equals ("dormire"))
				        			iMarker = R.drawable.marker_dormire_ar;
					        	else
    		        				if (szCat1.equals ("mangiare"))
    		        					iMarker = R.drawable.marker_mangiare_ar;
    			          			else
    		        					iMarker = R.drawable.marker_attrazioni_ar;
								ob.setImageResource (iMarker);

	            				ob.setName (o.title);
	        					ob.setVisible (true);
	
	        					// If we're testing overlaying, scatter the locations 
	        					// around ourself so they're all visible at the same time
	        	            	if (Globals.EnableAugmentedRealityTesting && loc != null)
	        	                	{
        	        				// Spread here is twice the refresh jitter: (random − 0.5) ×
        	        				// 100 gives −50 to 50 before division.
        	        				ob.setGeoPosition (loc.getLatitude () + (Math.random () - 0.5) * 100.0 / 107817.51838439942, loc.getLongitude () + (Math.random () - 0.5) * 100.0 / 107817.51838439942, 0);
            	               		MT.log ("AR: Adding object '" + o.title + "' at " + Double.toString (ob.getLatitude ()) + "," + Double.toString (ob.getLongitude ()));
	        	                	}
        	        				else
	        						ob.setGeoPosition (o.latitude, o.longitude, 0);

    								m_oWorld.addBeyondarObject (ob);
    								m_oCurrentObjects.put (szId, ob);
							    }
	            		}
					}
				for (Iterator<String> it = hDying.keySet ().iterator (); it.hasNext (); )
					{
					String k = it.next ();
					ex = m_oCurrentObjects.get (k);
					assert (ex != null);
           			m_oWorld.remove (ex);
					m_oCurrentObjects.remove (k);
					}
				}
			}
		}

	@Override
	public void onClickBeyondarObject (ArrayList<BeyondarObject> beyondarObjects)
		{
		// Several markers can be hit by one tap; only the first in the list opens.
		if (beyondarObjects != null && beyondarObjects.size () >= 1)
			{
			BeyondarObject ob = beyondarObjects.get (0);
			if (ob != null && ob.dataModelObject != null)
				{
				BaseActivityLevel5WithFragmentSupport a = getBaseActivityLevel5WithFragmentSupport ();
				if (a != null)
					a.pushFragment (new ObjectFragment (a, ob.dataModelObject), "push.object.fragment");
				}
			}
		}


	/**
	 * Supplies the title label drawn over each marker, returning null for anything that isn't
	 * exactly a GeoObject with a data-model object.
	 */
	private class AugmentedRealityOverlayViewAdapter extends BeyondarViewAdapter
		{
		private Context m_oContext;

		public AugmentedRealityOverlayViewAdapter (Context context, AugmentedRealityFragment oFragment)
			{
			super (context);
			m_oContext = context;
			}

		@Override
		public View getView (BeyondarObject beyondarObject, View recycledView, ViewGroup parent)
			{
			Label l = null;
			if (beyondarObject != null && beyondarObject.getClass () == GeoObject.class)
				{
				GeoObject o = (GeoObject) beyondarObject;
				if (o.dataModelObject != null)
					{
					// A recycled view is reused only if it is exactly a Label; otherwise a new one
					// is styled here, and the text and position are set on both paths.
					if (recycledView != null && recycledView.getClass () == Label.class)
						l = (Label) recycledView;
					else
					    {
						l = new Label (m_oContext);
						// 3 mm white condensed text on one line, with a grey shadow offset by 0.04
						// cm converted to pixels in both x and y.
						l.setTextSize (TypedValue.COMPLEX_UNIT_MM, 3);
						l.setTextColor (0xffffffff);
				        l.setTypeface (FontUtils.sansSerifCondensedTypeface ());
			    		l.setGravity (Gravity.CENTER);
			    		l.setLines (1);
			    		l.setMaxLines (1);
			    		int sh = Display.instance (m_oContext).centimetersToPixels (0.04f);
			    		l.setShadowLayer (1, sh, sh, 0xff505050);
						}
					l.setText (o.dataModelObject.title);
					setPosition (beyondarObject.getScreenPositionTopRight ());
					}
				}

			return l;
			}
        }
	}
