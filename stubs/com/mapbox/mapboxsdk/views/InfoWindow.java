// Stand-in for the map library's info window: a plain text view with the marker's title and
// description, which the map view shows above a tapped marker.
package com.mapbox.mapboxsdk.views;

import android.content.Context;
import android.widget.TextView;

import com.mapbox.mapboxsdk.overlay.Marker;

public class InfoWindow extends TextView {
    private final Marker marker;

    InfoWindow(Context context, Marker marker) {
        super(context);
        this.marker = marker;
        String description = marker.getDescription();
        setText(description == null || description.isEmpty()
                ? marker.getTitle() : marker.getTitle() + "\n" + description);
        setTextColor(0xff000000);
        setBackgroundColor(0xffffffff);
        setPadding(12, 8, 12, 8);
    }

    Marker getMarker() { return marker; }
}
