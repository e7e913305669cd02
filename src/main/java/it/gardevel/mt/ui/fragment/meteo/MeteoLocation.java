/*
 * Plain holder of a place name and its latitude and longitude.
 */
package it.gardevel.mt.ui.fragment.meteo;

public class MeteoLocation
{
    public String szLocation;
    public double dLatitude;
    public double dLongitude;
}
