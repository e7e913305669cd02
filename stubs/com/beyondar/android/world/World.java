// Stand-in for the AR library's World: keeps the objects, the user's position and the default
// image, and tells the AR view (its change listener) when they change.
package com.beyondar.android.world;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class World {
    private final Context context;
    private final List<BeyondarObject> objects = new ArrayList<>();
    private double latitude, longitude, altitude;
    private int defaultBitmap;
    private Runnable changeListener;

    public World(Context context) {
        this.context = context;
    }

    public void setDefaultBitmap(int resId) {
        defaultBitmap = resId;
        changed();
    }

    public int getDefaultBitmap() { return defaultBitmap; }

    public void setGeoPosition(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        changed();
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public void addBeyondarObject(BeyondarObject object) {
        objects.add(object);
        changed();
    }

    public void remove(BeyondarObject object) {
        objects.remove(object);
        changed();
    }

    public List<BeyondarObject> getBeyondarObjectList() {
        return Collections.unmodifiableList(objects);
    }

    public void setOnChangeListener(Runnable listener) {
        changeListener = listener;
    }

    private void changed() {
        if (changeListener != null) changeListener.run();
    }
}
