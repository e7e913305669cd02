// Stand-in for the map library's BoundingBox: (north, east, south, west) in degrees.
package com.mapbox.mapboxsdk.geometry;

public class BoundingBox {
    private final double north, east, south, west;

    public BoundingBox(double north, double east, double south, double west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }

    public double getLatNorth() { return north; }

    public double getLatSouth() { return south; }

    public double getLonEast() { return east; }

    public double getLonWest() { return west; }

    public double getLatitudeSpan() { return Math.abs(north - south); }

    public double getLongitudeSpan() { return Math.abs(east - west); }
}
