// Stand-in for the map library's Marker (the app's customised constructor): a title, a description,
// a position and a drawable, which the map view draws with its bottom centre at the position.
package com.mapbox.mapboxsdk.overlay;

import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

public class Marker {
    private final MapView mapView;
    private final String title;
    private final String description;
    private final LatLng point;
    private Drawable drawable;

    public Marker(MapView mapView, String title, String description, LatLng point, int drawableRes) {
        this.mapView = mapView;
        this.title = title;
        this.description = description;
        this.point = point;
        this.drawable = mapView.getContext().getResources().getDrawable(drawableRes, null);
    }

    public void setMarker(Drawable drawable) {
        this.drawable = drawable;
        mapView.invalidate();
    }

    public Drawable getMarker() { return drawable; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public LatLng getPoint() { return point; }
}
