// Stand-in for the map library's PathOverlay: a list of points that the map view draws as a line.
package com.mapbox.mapboxsdk.overlay;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PathOverlay {
    private final List<LatLng> points = new ArrayList<>();

    public void addPoint(LatLng point) {
        points.add(point);
    }

    public List<LatLng> getPoints() { return points; }
}
