package it.gardevel.mt.ui.fragment.ontheroad;

import android.content.Context;

import it.gardevel.mt.Globals;
import it.gardevel.mt.ui.activity.main.MainActivity;
import it.gardevel.mt.ui.fragment.map.MapViewParams;
import it.gardevel.mt.ui.fragment.search.SearchViewStartupParameters;
import it.gardevel.mt.ui.view.RectangularButtonSetView;
import it.up.core.i18n.I18n;
import it.up.core.ui.utils.Display;

/**
  * This class manages a grid view displaying one or more clickable icons.
  */
public class OnTheRoadView
	extends RectangularButtonSetView
	{
	//
	// Private members
	//

	/**
	  * The owner fragment.
	  */
	private OnTheRoadFragment m_oFragment;

	//
	// Constructor
	//

    /**
      * Creates the on the road view.
      *
      * @param oFragment The fragment that owns this view.
      */
	public OnTheRoadView (Context context,OnTheRoadFragment oFragment)
		{
		super (context);

		// Retain parameter
		m_oFragment = oFragment;

		// Add the atlas icon (clickable)
		Display d = Display.instance (context);
		// Each tag passed here must match a string tested in handleClick. The four buttons use
		// distinct pairs of the two numeric arguments.
		createButton (d,I18n.trc ("Atlas","OnTheRoadView"),"atlas",0,0,0xff9dc4af,0);

		// Add the cyclotourism and sight seeing icons (clickable)
		if (Globals.ApplicationKind == Globals.AppKind.ReggeDeiGonzaga)
			{
			// Only the labels depend on the application kind. The tags stay the same, so
			// handleClick needs no branch for it.
			createButton (d,I18n.trc ("Gonzaga by Bike","OnTheRoadView"),"cycletourist",0,1,0xff799775,0);
			createButton (d,I18n.trc ("Itineraries","OnTheRoadView"),"sightseeing",1,1,0xff0c2428,0);
			}
		else
			{
			createButton (d,I18n.trc ("Cycle Tourist","OnTheRoadView"),"cycletourist",0,1,0xff799775,0);
			createButton (d,I18n.trc ("Sight Seeing","OnTheRoadView"),"sightseeing",1,1,0xff0c2428,0);
			}

		// Add the "my walking tour" icon (clickable)
		createButton (d,I18n.trc ("My Walking Tour","OnTheRoadView"),"mywalkingtour",1,0,0xff9e9a41,0);
		}

	/**
	  * Handle a click on an icon.
	  *
	  * @param szTag
	  */
	@Override
	public void handleClick (String szTag)
		{
		// Handle click on my walking tour
		if (szTag.equals ("mywalkingtour"))
			{
			// Each branch returns, so only one handler runs. An unknown tag does nothing.
			MainActivity.instance ().pushWalkingTourFragment ();
			return;
			}

		// Handle click on atlas button
		if (szTag.equals ("atlas"))
			{
			// Create and push a map view
			MapViewParams p = new MapViewParams ();
			p.dataModelObjects = null;
			// The atlas map is limited to the Mantova region, never uses Google Maps, and shows
			// the offline map button.
			p.limitScrollableAreaToMantovaRegion = true;
			p.gpx = null;
			p.mayUseGoogleMaps = false;
			p.showOfflineMapButton = true;
			MainActivity.instance ().pushMapFragment (p);
			return;
			}

		// Handle click on cyclotourist button
		if (szTag.equals ("cycletourist"))
			{
			MainActivity.instance ().pushCycloTourismFragment ();
			return;
			}

		// Handle click on sight seeing button
		if (szTag.equals ("sightseeing"))
			{
			// Create and push a sight seeing search view
			SearchViewStartupParameters p = new SearchViewStartupParameters ();
			p.objectType = "itinerari";
			p.filterItinerariesForSightSeeing = true;
			// The EuroVelo 8 filter is offered only when the application kind is TerreDiMantova.
			p.allowFilteringForEuroVelo8 = Globals.ApplicationKind == Globals.AppKind.TerreDiMantova;
			MainActivity.instance ().pushSearchFragment (p);
			return;
			}
		}

	}
