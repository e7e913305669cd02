/*
 * Adds a display description to the coordinates, passing latitude and longitude to the LatLong
 * constructor.
 */
package it.gardevel.mt.core.weather;

import it.up.core.location.LatLong;

public class WeatherLocation extends LatLong {

    public String description;

    public WeatherLocation(double lat, double lon, String szDescription) {
        super(lat, lon);
        description = szDescription;
    }
}
