package it.gardevel.mt.ui.fragment.map;

import org.alternativevision.gpx.beans.GPX;

/**
 * A track to draw on the map, with a PDF link.
 */
public class MapGPXDescriptor
	{
	public GPX		gpx;		//	GPX descriptor
	public String	pdfURL;		//	PDF URL
	}
