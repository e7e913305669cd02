// Stand-in for the AR library's GeoObject: a BeyondarObject at a geographic position.
package com.beyondar.android.world;

public class GeoObject extends BeyondarObject {
    private double latitude, longitude, altitude;

    public GeoObject() {
    }

    public void setGeoPosition(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }
}
