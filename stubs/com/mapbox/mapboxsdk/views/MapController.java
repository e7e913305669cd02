// Stand-in for the map library's map controller: zoom and centre changes on its map view.
// animateTo moves at once (no animation).
package com.mapbox.mapboxsdk.views;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoom(int zoom) {
        mapView.setZoomKeepingCenter(zoom);
    }

    public void setCenter(LatLng point) {
        mapView.centerOn(point);
    }

    public void animateTo(LatLng point) {
        mapView.centerOn(point);
    }
}
