package it.gardevel.mt.ui.fragment.map;

import it.gardevel.mt.core.datamodel.object.DataModelObject;

import java.util.ArrayList;

/**
 * Options handed to MapFragment and MapView.
 */
public class MapViewParams
	{
	public boolean					mayUseGoogleMaps = false;								//	True if the map view may use Google Maps (inline)
	/**
	 * On by default, unlike the other switches.
	 */
	public boolean					limitScrollableAreaToMantovaRegion = true;				//	True to limit the scrollable area to the Mantova Region
	/**
	 * Objects to show on the map; null by default.
	 */
	public ArrayList<DataModelObject>	dataModelObjects = null;							//	Data model objects
	public MapGPXDescriptor			gpx = null;												//	GPX descriptor
	public boolean					showOfflineMapButton = false;							//	True to show the offline map button
	public boolean					showObjectDetails = true;								//	True to enable showing object info in the map
	}
