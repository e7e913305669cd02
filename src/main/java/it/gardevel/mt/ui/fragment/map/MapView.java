/*
 * Shows a map through one of two backends: Google Maps when the params allow it and both Google
 * Play services and the Maps app are present, and otherwise a MapBox view fed by a tile cache,
 * offline MBTiles archives and a tile downloader. What is drawn comes from the params: a GPX
 * descriptor drawn as lines, a fixed object list drawn as markers, or nothing. With nothing, the
 * map starts at a default centre and, on MapBox, searches for objects in the visible area whenever
 * it scrolls at zoom 17 or more. Each distinct object gets an ObjectEntry that ties its marker to
 * a page in a details pager, and on MapBox selecting either one highlights the other. Zooming to
 * fit waits, through timers and onLayout, until the map reports a real size, and the owning
 * fragment must forward its lifecycle calls for the Google view.
 */
package it.gardevel.mt.ui.fragment.map;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mapbox.mapboxsdk.DefaultResourceProxyImpl;
import com.mapbox.mapboxsdk.ResourceProxy;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.MapTileProviderArray;
import com.mapbox.mapboxsdk.tileprovider.MapTileProviderBase;
import com.mapbox.mapboxsdk.tileprovider.modules.IArchiveFile;
import com.mapbox.mapboxsdk.tileprovider.modules.MBTilesFileArchive;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileDownloader;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileFileArchiveProvider;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileFilesystemProvider;
import com.mapbox.mapboxsdk.tileprovider.modules.MapTileModuleProviderBase;
import com.mapbox.mapboxsdk.tileprovider.modules.TileWriter;
import com.mapbox.mapboxsdk.tileprovider.tilesource.XYTileSource;
import com.mapbox.mapboxsdk.tileprovider.util.SimpleRegisterReceiver;
import com.mapbox.mapboxsdk.views.InfoWindow;

import it.gardevel.mt.Globals;
import it.gardevel.mt.MT;
import it.gardevel.mt.core.datamodel.DataModel;
import it.gardevel.mt.core.datamodel.object.DataModelObject;
import it.gardevel.mt.core.datamodel.request.DataModelObjectSearchRequest;
import it.gardevel.mt.core.datamodel.request.DataModelRequest;
import it.gardevel.mt.core.offlinemap.OfflineMapLayer;
import it.gardevel.mt.core.offlinemap.OfflineMapManager;
import it.gardevel.mt.terredimantova2.R;
import it.gardevel.mt.ui.activity.BaseActivityLevel5WithFragmentSupport;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.object.ObjectFragment;
import it.gardevel.mt.ui.fragment.offlinemap.OfflineMapFragment;
import it.up.core.i18n.I18n;
import it.up.core.location.LatLong;
import it.up.core.net.CachedFileDownloader;
import it.up.core.tools.SimpleTimer;
import it.up.core.ui.utils.DialogUtils;
import it.up.core.ui.utils.Display;
import it.up.core.ui.view.GridLayoutView;
import it.up.core.ui.view.viewpager.SimpleViewPager;
import it.up.core.ui.view.viewpager.SimpleViewPagerPageProvider;
import it.up.core.utils.FileUtils;
import it.up.core.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;

public class MapView
	extends GridLayoutView
	implements
		DataModelRequest.OnDataModelRequestListener,
		SimpleTimer.SimpleTimerListener,
		MenuItem.OnMenuItemClickListener,
		CachedFileDownloader.OnFileFetchStatusListener,
		SimpleViewPagerPageProvider,
		ViewPager.OnPageChangeListener
{
	/**
	 * Owning fragment, used to reach the activity for pushing fragments, starting intents and
	 * refreshing the action bar.
	 */
	private MapFragment m_oFragment;
	private MapViewParams m_oParams;

	/**
	 * Exactly one of these two map views is non-null after the constructor, and most methods
	 * branch on m_oGoogleMapView being null to pick the backend.
	 */
	private MapBoxViewWrapper m_oMapBoxMapView = null;
	private com.google.android.gms.maps.MapView m_oGoogleMapView = null;
	
	private MenuItem m_oLocateMenuItem;
	private MenuItem m_oRoadBookMenuItem;
	private MenuItem m_oRoutingMenuItem;
	private MenuItem m_oOfflineMenuItem;

	/**
	 * Set by setGPX; when non-null it blocks area searches on scroll and enables the road book
	 * menu item if the descriptor has a PDF URL.
	 */
	MapGPXDescriptor m_oGPX = null;

	/**
	 * Keyed by id and type joined with a colon, so an object that is already on the map is not
	 * added twice and the same id under two types gives two keys.
	 */
	private HashMap<String, DataModelObject> m_hAllObjectHash;
	/**
	 * One entry per distinct object in insertion order; an entry's index here is its page position
	 * in the details pager.
	 */
	private ArrayList<ObjectEntry> m_aAllObjectList;
	/**
	 * Null means browse mode, where scrolling may trigger area searches; non-null means the caller
	 * fixed the objects, and a size of one enables the directions item.
	 */
	private ArrayList<DataModelObject> m_aProgrammaticallySetObjects;

	/**
	 * A non-null zoom timer means a fit-to-bounds zoom is still pending; onLayout and the timeout
	 * both use this to decide whether to run performDelayedZoom.
	 */
	private SimpleTimer m_oDelayedZoomTimer = null;
	private SimpleTimer m_oDelayedSetupViewTimer = null;
	/**
	 * Bounds of the pending zoom; triggerDelayedZoomToEnclose overwrites them, so only the latest
	 * request is applied.
	 */
	private double m_dDelayedZoomMinLat;
	private double m_dDelayedZoomMaxLat;
	private double m_dDelayedZoomMinLon;
	private double m_dDelayedZoomMaxLon;
	
	/**
	 * Only created on the MapBox path; the locate item removes the previous one before adding a
	 * new one, so at most one is on the map.
	 */
	private Marker m_oLocalPositionMarker = null;
	
	private ProgressDialog m_oProgressDialog;

	private SimpleViewPager m_oObjectDetailsPager = null;

	/**
	 * At most one search is outstanding; a non-null value also stops onMapViewScrollChanged from
	 * starting another.
	 */
	private DataModelObjectSearchRequest m_oSearchRequest = null;

	public MapView( Context context, MapFragment f, MapViewParams oParams ) {
		super( context );
		
		m_oFragment = f;
		m_oParams = oParams;
		
		m_hAllObjectHash = new HashMap<>();
		m_aAllObjectList = new ArrayList<>();
		
		// Google Maps is used only if the params allow it, Play services report SUCCESS and the
		// Maps app is installed; any failed check leaves the field null and falls through to
		// MapBox.
		if( oParams.mayUseGoogleMaps ) {
			if( GooglePlayServicesUtil.isGooglePlayServicesAvailable( context ) == ConnectionResult.SUCCESS ) {
				if( isGoogleMapsInstalled( context ) ) {
					m_oGoogleMapView = new com.google.android.gms.maps.MapView( context );
					m_oGoogleMapView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
					addView( m_oGoogleMapView, 0, 0 );
				}
			}
		}

		if( m_oGoogleMapView == null ) {
	        // Tiles in JPEG, 256 pixels square, for zoom levels 11 to 18, fetched under the
	        // configured base URL.
	        XYTileSource tileSource = new XYTileSource("",
	                ResourceProxy.string.unknown, 11, 18, 256, ".jpg",
	                Globals.GardevelOnlineMapTilesBaseURL);
	
	        DefaultResourceProxyImpl oResourceProxy = new DefaultResourceProxyImpl(getContext());
	
	        SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(getContext());

	        final ArrayList<OfflineMapLayer> aLayers = OfflineMapManager.instance().layers();
	        
	        /* Scan through all available layers and queue up the corresponding DB files */
	        
	        final ArrayList<IArchiveFile> aFiles = new ArrayList<>();

	        // Only layers that report themselves available and whose tile file exists on disk are
	        // added, so a missing download is skipped without error.
	        for( OfflineMapLayer l : aLayers ) {
	        	if( l.isAvailable() ) {
			        File ff = new File( l.offlineTilesFilePath() );	        	
		        	if( ff.exists() ) {
		        		aFiles.add( MBTilesFileArchive.getDatabaseFileArchive( ff ) );
		        	}
	        	}
	        }

	        // Providers are listed in lookup order: the filesystem cache, then the offline
	        // archives when any exist, then the network downloader last.
	        ArrayList<MapTileModuleProviderBase> aProviders = new ArrayList<>();
	        
	        aProviders.add( new MapTileFilesystemProvider(simpleReceiver, tileSource) );
	        
	        if( aFiles.size() > 0 ) {
	        	// toArray with a one-element array is only reached when the list has at least one
	        	// file; a longer list makes toArray allocate a larger array.
	        	aProviders.add( new MapTileFileArchiveProvider(simpleReceiver, tileSource,
	                    aFiles.toArray(new IArchiveFile[1])) );
	        }
	
	        MapTileDownloader downloaderProvider = new MapTileDownloader(tileSource, new TileWriter(), null, null );
	        
	        /* Use high-density tiles on high-dpi displays */
	        				
	        DisplayMetrics metrics = context.getResources().getDisplayMetrics();            
	        
	        // For example a 320 dpi screen passes this check and a 240 dpi screen does not.
	        if( metrics.densityDpi > 300 ) {
	        	downloaderProvider.setHighDensity( true );
	        }
	        
	        aProviders.add( downloaderProvider );
	        
	        MapTileProviderArray oTileProvider = new MapTileProviderArray(tileSource,
	                simpleReceiver, aProviders.toArray( new MapTileModuleProviderBase[aProviders.size()] ) );
	
	        // The wrapper gets this view so that its scroll, marker taps and info-window taps come
	        // back to the handlers here.
	        m_oMapBoxMapView = new MapBoxViewWrapper( getContext(), this, 256, oResourceProxy, oTileProvider );
	
	        // The downloader needs the map view, which exists only after the provider array has
	        // been built and the wrapper constructed from it.
	        downloaderProvider.setMapView( m_oMapBoxMapView );
			
			if( oParams.limitScrollableAreaToMantovaRegion ) {
				// BoundingBox takes north, east, south and west in that order.
				m_oMapBoxMapView.setScrollableAreaLimit( new BoundingBox( 45.4602, 11.4634, 44.8910, 10.2989 ) ); // Mantova
			}
			
			addView( m_oMapBoxMapView, 0, 0 );
		}

		// Opaque grey fills the view behind the map.
		setBackgroundColor( 0xff808080 );

		
		/* If we're using a Google MapView and we couldn't access the actual Map immediately, we have to wait
		 * and check for it periodically.
		 */
		
		if( m_oGoogleMapView != null ) {
			// setupView draws through getMap(), so it may only run once the Google map object
			// exists; MapBox needs no wait.
			if( m_oGoogleMapView.getMap() != null ) {
				setupView( context );
			} else {
				// Each timeout checks getMap() again, and only once it is non-null is this timer
				// stopped and cleared and setupView run.
				m_oDelayedSetupViewTimer = new SimpleTimer( 0xbabe, this );
				m_oDelayedSetupViewTimer.start( 100 );
			}
		} else {
			setupView( context );
		}
	}
	
	/**
	 * Returns true only when a tapped marker belonging to an object was handled: every entry's
	 * marker is set active or normal, the pager jumps to the matching page with animation, and the
	 * marker is drawn on top. Any false return leaves the tap to the MapBox default.
	 */
	public boolean handleMarkerTap( Marker m ) {
		// Taps are handled only for a list set through the params; in browse mode or with an empty
		// list the default behaviour applies.
		if( !m_oParams.showObjectDetails || m_aProgrammaticallySetObjects == null ) {
			return false;
		}
		
		if( m_aProgrammaticallySetObjects.size() == 0 ) {
			return false;
		}
		
		if( m_oMapBoxMapView == null || m_oObjectDetailsPager == null ) { // The non-MapBox version doesn't have these...
			return false;
		}

		// The exact class is compared, so only markers created in addObjects qualify; the location
		// marker and any subclass fall through to false.
		if( m.getClass() == MapBoxViewMarker.class ) {
			MapBoxViewMarker mb = (MapBoxViewMarker)m;
			
			if( mb.object() != null ) {
				int i = 0;
				
				// Objects are compared by identity, so only the entry holding that very object
				// instance is activated and selects its page.
				for( ObjectEntry e : m_aAllObjectList ) {
					e.oMarker.setActive( e.oObject == mb.object() );
					
					if( e.oObject == mb.object() ) {
						m_oObjectDetailsPager.setCurrentItem( i, true );
					}
					i++;
				}
				
				m_oMapBoxMapView.bringMarkerToTop( mb );
				
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Pushes a full object screen for the object behind the tapped details page onto the
	 * activity's fragment stack.
	 */
	public void detailsViewClicked( MapViewDetailsView oView, DataModelObject ob ) {
		BaseActivityLevel5WithFragmentSupport a = m_oFragment.getBaseActivityLevel5WithFragmentSupport();		
		a.pushFragment( new ObjectFragment( a, ob ), "push.object.fragment" );
	}

	@Override
	public void finalize() throws Throwable {
		cleanup();
		
		super.finalize();
	}
	
	/**
	 * Each step nulls its field, so a second call does nothing more; the search is aborted so its
	 * completion no longer changes the map.
	 */
	public void cleanup() {
		if( m_oSearchRequest != null ) {
			m_oSearchRequest.abort( true );
			m_oSearchRequest = null;
		}

		if( m_oDelayedZoomTimer != null ) {
			m_oDelayedZoomTimer.stop();
			m_oDelayedZoomTimer = null;
		}

		if( m_oDelayedSetupViewTimer != null ) {
			m_oDelayedSetupViewTimer.stop();
			m_oDelayedSetupViewTimer = null;
		}
		
		hideProgressDialog();
	}
	 
	public boolean isGoogleMapsInstalled( Context context ) {
	    try {
	        // Looks up the Maps app package by name; the lookup throws NameNotFoundException when
	        // the package is absent, which is reported as false.
	        ApplicationInfo info = context.getPackageManager().getApplicationInfo( "com.google.android.apps.maps", 0 );

	        if( info != null ) {
	            return true;
	        } else {
	            return false;
	        }
	    } catch ( PackageManager.NameNotFoundException e ) {
	        return false;
	    }
	}
	
	/**
	 * Builds the pager on first use and afterwards only tells it to reload, so the page list
	 * follows m_aAllObjectList.
	 */
	private void updateDetailsPager()
	{
		if( m_oObjectDetailsPager == null ) {
			m_oObjectDetailsPager = new SimpleViewPager( getContext(), this );
			// The pager goes below the map in row 1, whose height setRowFixedHeight fixes at 2.1
			// cm converted to pixels.
			addView( m_oObjectDetailsPager, 1, 0, 1, 1, SizePolicy.Expanding, SizePolicy.Fixed );
			setRowFixedHeight( 1, Display.instance(getContext()).centimetersToPixels(2.1f) );
			
			m_oObjectDetailsPager.setOnPageChangeListener( this );
		}
		
		m_oObjectDetailsPager.notifyViewsChanged();
	}

	/**
	 * A GPX descriptor takes precedence over an object list; with neither,
	 * setDataModelObjectList(null) centres on the default location.
	 */
	private void setupView( Context ctx )
	{
		if( m_oParams.gpx != null ) {
			setGPX( ctx, m_oParams.gpx );
		} else if( m_oParams.dataModelObjects != null ) {
			setDataModelObjectList( ctx, m_oParams.dataModelObjects );
		} else {
			setDataModelObjectList( ctx, null );
		}
	}

	/**
	 * Draws every track and every route as its own line and tracks one bounding box across all of
	 * their points, then asks for a deferred zoom to fit it.
	 */
	private void setGPX( Context ctx, MapGPXDescriptor gpx )
	{
		m_oGPX = gpx;

		// Sentinels outside any latitude or longitude, so the first real point replaces them.
		double dMinLat = 9999.9;
		double dMinLon = 9999.9;
		double dMaxLat = -9999.9;
		double dMaxLon = -9999.9;

		Display dpy = Display.instance(ctx);
		PolylineOptions op;
		PathOverlay ov;

		HashSet<Track> tl = gpx.gpx.getTracks();
		
		if( tl != null ) {
			for( Track t: tl ) {
				// Tracks without a point list are skipped, so they do not add an empty line.
				if( t.getTrackPoints() == null ) {
					continue;
				}

				op = null;
				ov = null;
				
				if( m_oGoogleMapView != null ) {
					op = new PolylineOptions();
					// Opaque dark blue, 0.05 cm wide in pixels on this screen.
					op.color( 0xff000080 );
					op.width( dpy.centimetersToPixels(0.05f) );
				} else {
					ov = new PathOverlay();
				}
				
				for( Waypoint w : t.getTrackPoints() ) {
					double lat = w.getLatitude();
					double lon = w.getLongitude();

					if( lat < dMinLat ) dMinLat = lat;
					if( lat > dMaxLat ) dMaxLat = lat;

					if( lon < dMinLon ) dMinLon = lon;
					if( lon > dMaxLon ) dMaxLon = lon;
					
					if( op != null ) {
						op.add( new LatLng( lat, lon ) );
					} else {
						ov.addPoint( new com.mapbox.mapboxsdk.geometry.LatLng( lat, lon ) );
					}
				}

				if( m_oGoogleMapView != null ) {
					m_oGoogleMapView.getMap().addPolyline( op );
				} else {
					m_oMapBoxMapView.getOverlayManager().add( ov );
				}
			}
		}
		
		// Routes follow the same drawing and bounds logic as tracks and widen the same box.
		HashSet<Route> rl = gpx.gpx.getRoutes();
		
		if( rl != null ) {
			for( Route r: rl ) {
				if( r.getRoutePoints() == null ) {
					continue;
				}
				
				op = null;
				ov = null;

				if( m_oGoogleMapView != null ) {
					op = new PolylineOptions();
					op.color( 0xff000080 );
					op.width( dpy.centimetersToPixels( 0.05f ) );
				} else {
					ov = new PathOverlay();
				}
				
				for( Waypoint w : r.getRoutePoints() ) {
					double lat = w.getLatitude();
					double lon = w.getLongitude();
					
					if( lat < dMinLat ) dMinLat = lat;
					if( lat > dMaxLat ) dMaxLat = lat;
					
					if( lon < dMinLon ) dMinLon = lon;
					if( lon > dMaxLon ) dMaxLon = lon;
					
					if( op != null ) {
						op.add( new LatLng( lat, lon ) );
					} else {
						ov.addPoint( new com.mapbox.mapboxsdk.geometry.LatLng( lat, lon ) );
					}
				}

				if( m_oGoogleMapView != null ) {
					m_oGoogleMapView.getMap().addPolyline( op );
				} else {
					m_oMapBoxMapView.getOverlayManager().add( ov );
				}
			}
		}
		
		// Still at the sentinel means no point was read, so there is nothing to zoom to; for
		// points at latitudes 45.0 and 45.2 the zoom encloses 45.0 to 45.2.
		if( dMinLat < 9999.9 ) {
			triggerDelayedZoomToEnclose(dMinLat, dMaxLat, dMinLon, dMaxLon);
		}
		
		// The action bar is rebuilt so onSetupActionBar sees m_oGPX and can offer the road book
		// item.
		m_oFragment.invalidateActionBar();
	}
	
	private void setDataModelObjectList( Context ctx, ArrayList<DataModelObject> aList )
	{
		m_aProgrammaticallySetObjects = aList;

		if( m_aProgrammaticallySetObjects == null ) { // Default to Mantova
			if( m_oGoogleMapView != null ) {
				m_oGoogleMapView.getMap().moveCamera( CameraUpdateFactory.newLatLngZoom( new LatLng( 45.1600, 10.7900 ), 15 ) );
			} else {
				m_oMapBoxMapView.getController().setZoom( 15 );
				m_oMapBoxMapView.getController().setCenter( new com.mapbox.mapboxsdk.geometry.LatLng( 45.1600, 10.7900 )  );
			}
		} else {
			// A fixed list moves the view to enclose it and, if enabled, builds the details pager.
			addObjects( m_aProgrammaticallySetObjects, true );
		}
	}

	/**
	 * Adds each object not yet on the map as a marker and an ObjectEntry. When asked, it then
	 * moves the view according to how many new objects there were: zero goes to a default point,
	 * one centres on it, and more trigger a deferred fit-to-bounds.
	 */
	private void addObjects( ArrayList<DataModelObject> aList, boolean bMoveViewToEncloseAll )
	{
		double dMinLat = 9999.9;
		double dMinLon = 9999.9;
		double dMaxLat = -9999.9;
		double dMaxLon = -9999.9;
		int iCount = 0;

		for( DataModelObject o : aList ) {
			// Duplicates are skipped entirely, so they affect neither the bounds nor iCount.
			DataModelObject old = m_hAllObjectHash.get( o.id + ":" + o.type );
			
			if( old == null ) {
				m_hAllObjectHash.put( o.id + ":" + o.type, o );
				
				ObjectEntry oe = new ObjectEntry();
				oe.oObject = o;
				oe.oDetailsView = null;
				
				m_aAllObjectList.add( oe );
							
				if( o.latitude < dMinLat ) dMinLat = o.latitude;
				if( o.latitude > dMaxLat ) dMaxLat = o.latitude;

				if( o.longitude < dMinLon ) dMinLon = o.longitude;
				if( o.longitude > dMaxLon ) dMaxLon = o.longitude;

				iCount++;

				// The marker icon pair is picked by the cat1 field: dormire and mangiare have
				// their own icons, and anything else, including a missing field read as an empty
				// string, gets the attrazioni pair.
				String szCat1 = o.customFieldAsString( "cat1", "" );
				
				int iNormalDrawableId;
				int iActiveDrawableId;
				
				if( szCat1.equals( "dormire" ) ) {
					iNormalDrawableId = R.drawable.marker_dormire;
					iActiveDrawableId = R.drawable.marker_dormire_active;
				} else if( szCat1.equals( "mangiare" ) ) {
					iNormalDrawableId = R.drawable.marker_mangiare;
					iActiveDrawableId = R.drawable.marker_mangiare_active;
				} else {
					iNormalDrawableId = R.drawable.marker_attrazioni;
					iActiveDrawableId = R.drawable.marker_attrazioni_active;
				
				}				
				if( m_oGoogleMapView != null ) {
					MarkerOptions opt = new MarkerOptions();
					opt.position( new LatLng( o.latitude, o.longitude ) );
					opt.title( o.title );

					BitmapDescriptor bmp = BitmapDescriptorFactory.fromResource( iNormalDrawableId );

					opt.icon( bmp );

					// The Google marker is not kept, so oMarker stays null on this path;
					// handleMarkerTap and onPageSelected return early without MapBox before
					// touching it.
					m_oGoogleMapView.getMap().addMarker( opt );
				} else {
					MapBoxViewMarker m = new MapBoxViewMarker( m_oMapBoxMapView, o.title, "",
									new com.mapbox.mapboxsdk.geometry.LatLng( o.latitude, o.longitude ),
									iNormalDrawableId,
									iActiveDrawableId,
									o );
					
					m_oMapBoxMapView.addMarker( m );
					
					oe.oMarker = m;
				}
			}
		}
			
		// Move the view to enclose all markers
		if( bMoveViewToEncloseAll ) {
			if( m_oGoogleMapView != null ) {
				Display dpy = Display.instance(getContext());
				
				// iCount counts only newly added objects, so a list made up entirely of duplicates
				// takes case 0.
				switch( iCount ) {
					case 0: {
						LatLngBounds b = LatLngBounds.builder().include(new LatLng(45.16, 10.79)).build();
						m_oGoogleMapView.getMap().moveCamera( CameraUpdateFactory.newLatLngBounds(b, dpy.centimetersToPixels(0.5f) ) );
						break;
					}

					case 1: {
						// Bounds around a single point with 0.5 cm padding centre on that point.
						LatLngBounds b = LatLngBounds.builder().include(new LatLng(dMinLat, dMinLon)).build();
						m_oGoogleMapView.getMap().moveCamera( CameraUpdateFactory.newLatLngBounds(b, dpy.centimetersToPixels(0.5f) ) );
						break;
					}

					default:
						triggerDelayedZoomToEnclose( dMinLat, dMaxLat, dMinLon, dMaxLon );

						break;
				}
			} else {
				switch( iCount ) {
					case 0: {
						m_oMapBoxMapView.getController().setZoom( 15 );
						m_oMapBoxMapView.getController().setCenter( new com.mapbox.mapboxsdk.geometry.LatLng( 45.1600, 10.7900 ) );
						break;
					}
					
					case 1: {
						m_oMapBoxMapView.getController().setZoom( 15 );
						m_oMapBoxMapView.getController().setCenter( new com.mapbox.mapboxsdk.geometry.LatLng( dMinLat, dMinLon ) );
						break;
					}
					
					default:
						triggerDelayedZoomToEnclose( dMinLat, dMaxLat, dMinLon, dMaxLon );
						break;
				}
			}
			
			// Only the enclosing path refreshes the pager; search results are added with false, so
			// they neither move the view nor refresh the pager here.
			if( m_oParams.showObjectDetails ) {
				updateDetailsPager();
			}
		}
	}

	/**
	 * On MapBox the view is centred right away on the midpoint at zoom 15, for example latitudes
	 * 45.0 and 45.2 give 45.1, and the exact fit follows later. The bounds are stored and a 100 ms
	 * timer is started only if none is pending, so repeated calls share one timer and the last
	 * bounds win.
	 */
	public void triggerDelayedZoomToEnclose( double dMinLat, double dMaxLat, double dMinLon, double dMaxLon )
	{
		if( m_oGoogleMapView == null ) {
			m_oMapBoxMapView.getController().setZoom( 15 );
			m_oMapBoxMapView.getController().setCenter( new com.mapbox.mapboxsdk.geometry.LatLng( (dMaxLat + dMinLat)/2, (dMaxLon + dMinLon)/2 ) );
		}

		m_dDelayedZoomMaxLat = dMaxLat;
		m_dDelayedZoomMaxLon = dMaxLon;
		m_dDelayedZoomMinLat = dMinLat;
		m_dDelayedZoomMinLon = dMinLon;			
		
		if( m_oDelayedZoomTimer == null ) {
			m_oDelayedZoomTimer = new SimpleTimer( 0xcafe, this );
			m_oDelayedZoomTimer.start( 100 );
		}
	}

	/**
	 * Replaces any running search with one covering the current MapBox viewport, up to 1000
	 * records per page.
	 */
	private void startSearch()
	{
		if( m_oSearchRequest != null ) {
			m_oSearchRequest.abort( true );
			m_oSearchRequest = null;
		}

		BoundingBox b = m_oMapBoxMapView.getBoundingBox();
		
		m_oSearchRequest = new DataModelObjectSearchRequest();
		m_oSearchRequest.boundingBoxNorthEast = new LatLong( b.getLatNorth(), b.getLonEast() );
		m_oSearchRequest.boundingBoxSouthWest = new LatLong( b.getLatSouth(), b.getLonWest() );
		m_oSearchRequest.addListener( this );
		m_oSearchRequest.recordsPerPage = 1000;

		// If the request fails to start, the listener is removed and the field cleared, so a later
		// scroll can try again.
		if( !m_oSearchRequest.start() ) {
			m_oSearchRequest.removeListener( this );
			m_oSearchRequest = null;
		}
	}
	
	public void onMapViewScrollChanged( int l, int t, int oldl, int oldt )
	{
		// No search starts while one is running or when GPX or a fixed list was given.
		if( m_oSearchRequest == null && m_aProgrammaticallySetObjects == null && m_oGPX == null ) { // Don't refresh map data if the user specified his own data sources
			// Searching starts only at zoom 17 or closer, which keeps each viewport small.
			if( m_oMapBoxMapView != null && m_oMapBoxMapView.getZoomLevel() >= 17 ) {
				startSearch();
			}
		}
	}
	
	@Override
	public void onDataModelRequestCompleted( DataModelRequest oRequest )
	{
		Class c = oRequest.getClass();

		// Only an exact DataModelObjectSearchRequest is handled; clearing the field first lets the
		// next scroll start a new search.
		if( DataModelObjectSearchRequest.class == c ) {
			assert m_oSearchRequest == oRequest;
			
			m_oSearchRequest = null;
			
			DataModelObjectSearchRequest re = (DataModelObjectSearchRequest)oRequest;

			if( re.succeeded ) {
				// Results are merged through the duplicate check, so objects already shown keep
				// their markers.
				addObjects( re.results, false );
			}
		}
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {
		super.onLayout( changed, l, t, r, b );

		// Layout is the first point where the map may have a size, so a pending zoom is attempted
		// here as well as on the timer.
		if( m_oDelayedZoomTimer != null ) {
			performDelayedZoom();
		}
	}

	/**
	 * Applies the stored bounds once the map can use them; otherwise it restarts the timer at 200
	 * ms and tries again. The timer field is nulled before the camera moves, so later layouts do
	 * not repeat the zoom.
	 */
	private void performDelayedZoom() {
        assert m_oDelayedZoomTimer != null;
        
        m_oDelayedZoomTimer.stop();

		if( m_oGoogleMapView != null ) {
			if( m_oGoogleMapView.getMap() == null ) {
				m_oDelayedZoomTimer.stop();
				m_oDelayedZoomTimer.start( 200 );
			} else {
				LatLngBounds b = LatLngBounds.builder()
										.include(new LatLng(m_dDelayedZoomMinLat, m_dDelayedZoomMinLon))
										.include(new LatLng(m_dDelayedZoomMaxLat, m_dDelayedZoomMaxLon)).build();

				m_oDelayedZoomTimer = null;
				m_oGoogleMapView.getMap().moveCamera( CameraUpdateFactory.newLatLngBounds(b, Display.instance(getContext()).centimetersToPixels(0.5f)) );
			}
		} else {
			BoundingBox bb = m_oMapBoxMapView.getBoundingBox();

			// A span near zero means the MapBox view has not been measured yet, and zooming to a
			// box would fail to fit.
			if( bb.getLatitudeSpan() < 0.000001 || bb.getLongitudeSpan() < 0.000001 ) {
				m_oDelayedZoomTimer.stop();
				m_oDelayedZoomTimer.start( 200 );
			} else {
				m_oDelayedZoomTimer = null;
				// Arguments are north, east, south and west, taken from the stored maximum and
				// minimum bounds.
				m_oMapBoxMapView.zoomToBoundingBox( new BoundingBox( m_dDelayedZoomMaxLat, m_dDelayedZoomMaxLon, m_dDelayedZoomMinLat, m_dDelayedZoomMinLon ) );
			}
		}
	}
	
	@Override
	public void onSimpleTimerTimeout( SimpleTimer oTimer )
	{
		// Timers are told apart by identity, not by the numeric id passed when they were created.
		if( oTimer == m_oDelayedZoomTimer ) {
			performDelayedZoom();
		} else if( oTimer == m_oDelayedSetupViewTimer ) {
			if( m_oGoogleMapView != null ) {
				if( m_oGoogleMapView.getMap() != null ) {
					m_oDelayedSetupViewTimer.stop();
					m_oDelayedSetupViewTimer = null;
					
					setupView( getContext() );
				}
			} else {
				// Without a Google view there is nothing to wait for, so the timer is just
				// dropped.
				m_oDelayedSetupViewTimer.stop();
				m_oDelayedSetupViewTimer = null;
			}
		}
	}

	/**
	 * The locate item is always added; the road book, directions and offline items only when their
	 * conditions hold, and otherwise their fields are set to null so onMenuItemClick cannot match
	 * a stale item.
	 */
	public void onSetupActionBar( Menu menu ) {
		m_oLocateMenuItem = menu.add( "" );
		m_oLocateMenuItem.setIcon( R.drawable.location_arrow );
		m_oLocateMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
		m_oLocateMenuItem.setOnMenuItemClickListener( this );

		if( m_oGPX != null && !StringUtils.isNullOrEmpty( m_oGPX.pdfURL ) ) {
			m_oRoadBookMenuItem = menu.add( I18n.trc("RoadBook", "MapView") );
			m_oRoadBookMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
			m_oRoadBookMenuItem.setOnMenuItemClickListener( this );
		} else {
			m_oRoadBookMenuItem = null;
		}
		
		
		if( m_aProgrammaticallySetObjects != null && m_aProgrammaticallySetObjects.size() == 1 ) {
			m_oRoutingMenuItem = menu.add( I18n.trc("Directions", "MapView") );
			m_oRoutingMenuItem.setIcon( R.drawable.icon_map );
			m_oRoutingMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );
			m_oRoutingMenuItem.setOnMenuItemClickListener( this );
		} else {
			m_oRoutingMenuItem = null;
		}
		
		
		if( m_oParams.showOfflineMapButton ) {
			m_oOfflineMenuItem = menu.add( I18n.trc( "Offline", "MapView" ) );
			m_oOfflineMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
			m_oOfflineMenuItem.setOnMenuItemClickListener( this );
		} else {
			m_oOfflineMenuItem = null;
		}
	}

	@Override
	public boolean onMenuItemClick( MenuItem item )
	{
		// Items are matched by identity against the fields set in onSetupActionBar.
		if( item == m_oLocateMenuItem ) {
			// A previous location marker is removed first, so repeated taps leave only one on the
			// map.
			if( m_oLocalPositionMarker != null ) {
				m_oMapBoxMapView.removeMarker( m_oLocalPositionMarker );
				m_oLocalPositionMarker = null;
			}
			
			Location l = MT.instance().lastKnownLocation();
			
			// Without a known location the tap does nothing beyond removing the old marker.
			if( l != null ) {
				if( m_oGoogleMapView != null ) {
					m_oGoogleMapView.getMap().setMyLocationEnabled( true );
				} else { // MapBox
					com.mapbox.mapboxsdk.geometry.LatLng ll = new com.mapbox.mapboxsdk.geometry.LatLng( l.getLatitude(), l.getLongitude() );

					m_oLocalPositionMarker = new Marker( m_oMapBoxMapView, "", "", ll, R.drawable.map_person );
					m_oMapBoxMapView.addMarker( m_oLocalPositionMarker );
					m_oMapBoxMapView.getController().setCenter( ll );
				}
			}
		} else if( item == m_oRoadBookMenuItem ) {
			if( m_oGPX != null && !StringUtils.isNullOrEmpty( m_oGPX.pdfURL ) ) {
				// An empty result is treated as a pending download: the dialog shows until
				// onFileFetchCompleted or onFileFetchFailed hides it, and the completion callback
				// opens the file.
				String szPDF = DataModel.instance().cachedFileDownloader().cachedFileOrMakeRequest( m_oGPX.pdfURL, this );
				
				if( StringUtils.isNullOrEmpty( szPDF ) ) {
					showProgressDialog();
				} else {
					openRoadBook( szPDF );				
				}
			}
		} else if( item == m_oRoutingMenuItem ) {
			if( m_aProgrammaticallySetObjects != null && m_aProgrammaticallySetObjects.size() == 1 ) {
				DataModelObject o = m_aProgrammaticallySetObjects.get( 0 );
				
				if( o != null ) {
					// Locale.US keeps a dot as the decimal separator; with six decimals from %f
					// the default point gives q=45.160000,10.790000.
					Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( String.format( Locale.US, "google.navigation:q=%f,%f", o.latitude, o.longitude ) ) );
					m_oFragment.getActivity().startActivity( i );
				}
			}
		} else if( item == m_oOfflineMenuItem ) {
			BaseActivityLevel5WithFragmentSupport a = m_oFragment.getBaseActivityLevel5WithFragmentSupport();
			
			if( a == null ) {
				MT.log("ERROR: The MapView is in the wrong activity type!");
			} else {
				a.pushFragment( new OfflineMapFragment(a), "push.offlinemap.fragment" );
			}
		}
		
		// Every click is reported as handled, including clicks on unmatched items.
		return true;
	}
	
	/**
	 * Copies the cached PDF into the public Downloads folder under its own file name, for example
	 * a cached book.pdf becomes Downloads/book.pdf, and asks another app to view that copy.
	 */
	private void openRoadBook( String szPath )
	{
	    File f = new File( szPath );
	    
	    // A missing file is only logged, and no viewer is started.
	    if( !f.exists() ) {
	    	MT.log( "ERROR: PDF file " + szPath + " does not exist"  );
	    } else {
		    File copyPath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
			copyPath.mkdirs();

		    f = new File( copyPath, FileUtils.lastPathComponent(szPath) );	    
			FileUtils.copy( szPath, f.getAbsolutePath() );

	        Uri path = Uri.fromFile( f );
	        
	        Intent intent = new Intent( Intent.ACTION_VIEW );
	        
	        intent.setDataAndType( path, "application/pdf" );
	
	        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
	
	        m_oFragment.getActivity().startActivity( intent );
	    }
	}

	private void showProgressDialog() {
		// Any dialog already shown is dismissed first, so only one is open at a time.
		if( m_oProgressDialog != null ) {
			m_oProgressDialog.dismiss();
			m_oProgressDialog = null;
		}

		m_oProgressDialog = DialogUtils.showProgressDialog(
				getContext(),
				I18n.trc("Download in progress...", "MapView"),
				I18n.trc("Please wait...", "SearchView") );
	}

	private void hideProgressDialog() {
		if( m_oProgressDialog != null ) {
			m_oProgressDialog.dismiss();
			m_oProgressDialog = null;
		}
	}

	@Override
	public void onFileFetchCompleted( CachedFileDownloader oDownloader, String szURL, String szFilePath ) {
		hideProgressDialog();

		openRoadBook( szFilePath );
	}

	@Override
	public void onFileFetchFailed( CachedFileDownloader oDownloader, String szURL, String szError ) {
		hideProgressDialog();
	}

	/**
	 * A Google MapView needs its host's lifecycle calls forwarded; these methods do that and do
	 * nothing on MapBox.
	 */
	public void onFragmentCreate( Fragment f, Bundle savedInstanceState ) {
		if( m_oGoogleMapView != null ) {
			// onCreate runs before MapsInitializer so the view exists when the maps library is set
			// up.
			m_oGoogleMapView.onCreate( savedInstanceState );
			MapsInitializer.initialize( f.getActivity() );
		}
	}
	
	public void onFragmentDestroy() {
		if( m_oGoogleMapView != null ) {
			m_oGoogleMapView.onDestroy();
		}
	}
	
	public void onFragmentLowMemory() {
		if( m_oGoogleMapView != null ) {
			m_oGoogleMapView.onLowMemory();
		}
	}
	
	public void onFragmentPause() {
		if( m_oGoogleMapView != null ) {
			m_oGoogleMapView.onPause();
		}
	}
	
	public void onFragmentResume() {
		if( m_oGoogleMapView != null ) {
			m_oGoogleMapView.onResume();
		}
	}
	
	public void onFragmentSaveInstanceState( Bundle outState ) {
		if( m_oGoogleMapView != null ) {
			m_oGoogleMapView.onSaveInstanceState( outState );
		}
	}


	/**
	 * One page per distinct object, including objects added later by searches.
	 */
	@Override
	public int getPagerPageCount()
	{
		return m_aAllObjectList.size();
	}

	/**
	 * Detail views are created lazily and cached in their entry, so the same view comes back for a
	 * position; an out-of-range position yields null.
	 */
	@Override
	public View createPagerView(int iPosition)
	{
		MapViewDetailsView view = null;
		
		if( iPosition >= 0 && iPosition < m_aAllObjectList.size() ) {
			ObjectEntry oe = m_aAllObjectList.get( iPosition );

			if( oe != null ) {
				if( oe.oDetailsView != null ) {
					view = oe.oDetailsView;
				} else {
					oe.oDetailsView = new MapViewDetailsView( getContext(), this, oe.oObject );
					view = oe.oDetailsView;
				}
			}
		}
		
		return view;
	}

	@Override
	public void pagerViewDetached( View v, int iPosition )
	{
	}

	/**
	 * Finds a page by view identity among the cached detail views and returns -1 for a view no
	 * entry holds.
	 */
	@Override
	public int getPagerViewPosition( View v )
	{
		int idx = 0;
		
		for( ObjectEntry oe : m_aAllObjectList ) {
			if( oe.oDetailsView == v ) {
				return idx;
			}
			
			idx++;
		}
		
		return -1;
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}


	/**
	 * Highlights the selected object's marker, clears all others, draws it on top and animates the
	 * camera to it; without MapBox, or with a bad position, nothing happens.
	 */
	@Override
	public void onPageSelected(int position) {
		if( m_aAllObjectList == null ) {
			return;
		}

		if( position < 0 || position >= m_aAllObjectList.size() ) {
			return;
		}
		
		ObjectEntry e = m_aAllObjectList.get( position );
		if( e == null ) {
			return;
		}

		if( m_oMapBoxMapView == null ) {
			return;
		}

		for( ObjectEntry o2 : m_aAllObjectList ) {
			o2.oMarker.setActive( e == o2 );
		}

		m_oMapBoxMapView.bringMarkerToTop( e.oMarker );
		m_oMapBoxMapView.getController().animateTo( new com.mapbox.mapboxsdk.geometry.LatLng(e.oObject.latitude, e.oObject.longitude) );
	}
	
	
	/**
	 * A marker that remembers its object and both icon ids, so it can switch between the normal
	 * and active icons.
	 */
	class MapBoxViewMarker
	 extends Marker
	{
		private int m_iNormalDrawableId;
		private int m_iActiveDrawableId;
		private DataModelObject m_oObject;
		com.mapbox.mapboxsdk.views.MapView m_oMapView;
		
		public MapBoxViewMarker( com.mapbox.mapboxsdk.views.MapView mv, String aTitle, String aDescription, com.mapbox.mapboxsdk.geometry.LatLng aLatLng, int iNormalDrawableId, int iActiveDrawableId, DataModelObject ob )
		{
			super( mv, aTitle, aDescription, aLatLng, iNormalDrawableId );
			
			m_oMapView = mv;
			
			m_iNormalDrawableId = iNormalDrawableId;
			m_iActiveDrawableId = iActiveDrawableId;
			
			m_oObject = ob;
		}
		
		public DataModelObject object() {
			return m_oObject;
		}
		
		/**
		 * Loads the drawable again on each call and replaces the marker image with it.
		 */
		public void setActive( boolean bActive ) {
			setMarker( m_oMapView.getContext().getResources().getDrawable( bActive ? m_iActiveDrawableId : m_iNormalDrawableId ) );		
		}
	}
	
	/**
	 * MapBox view that sends its scroll changes, marker taps and info-window taps back to the
	 * enclosing MapView.
	 */
	class MapBoxViewWrapper
		extends com.mapbox.mapboxsdk.views.MapView
	{
		private MapView m_oMapView;
		
		public MapBoxViewWrapper( Context context, MapView oMapView, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider ) {
			super( context, tileSizePixels, resourceProxy, aTileProvider );
			
			m_oMapView = oMapView;
		}
		
		@Override
		protected void onScrollChanged( int l, int t, int oldl, int oldt )
		{
			// The superclass runs first so the view's position is up to date before a search reads
			// the bounding box.
			super.onScrollChanged( l, t, oldl, oldt );

			m_oMapView.onMapViewScrollChanged( l, t, oldl, oldt );
		}

		@Override
		public boolean handleMarkerTap( Marker m ) {
			return m_oMapView.handleMarkerTap( m );
		}
		
		@Override
		public void markerInfoWindowTapped( InfoWindow w, Marker m ) {
			if( m.getClass() == MapBoxViewMarker.class ) {
				DataModelObject o = ((MapBoxViewMarker)m).object();
				MainActivity.instance().pushObjectFragment( o );
			}
		}
	}
	
	
	/**
	 * Tile source with the same URL, format and tile size as the constructor's, but covering zoom
	 * levels 9 to 18.
	 */
	class MapBoxTileSource extends XYTileSource {
	    public MapBoxTileSource() {
	        super("", ResourceProxy.string.unknown, 9, 18, 256, ".jpg",
	                Globals.GardevelOnlineMapTilesBaseURL);
	    }
	}

	/**
	 * Links one object to its MapBox marker and its lazily created details page; oMarker stays
	 * null with Google Maps.
	 */
	private class ObjectEntry {
		DataModelObject oObject = null;
		MapViewDetailsView oDetailsView = null;
		MapBoxViewMarker oMarker = null;
	}
}
