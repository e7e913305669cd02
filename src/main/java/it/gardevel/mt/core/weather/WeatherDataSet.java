/*
 * Groups weather readings for one location with an update time, and gives access to the first
 * reading.
 */
package it.gardevel.mt.core.weather;

import java.util.ArrayList;
import java.util.Date;

public class WeatherDataSet {

    public Date lastUpdate;
    public WeatherLocation location;
    public ArrayList<WeatherData> data = null;

    public WeatherDataSet() {
        data = new ArrayList<WeatherData>();
    }

    public WeatherData firstData() {
        // Returns null when data is null or empty, so callers must check before using the result.
        return ((data == null || data.size() < 1) ? null : data.get(0));
    }

}
