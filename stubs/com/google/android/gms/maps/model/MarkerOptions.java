// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
  private LatLng m_oPosition;
  private String m_szTitle;
  private BitmapDescriptor m_oIcon;

  public MarkerOptions position(LatLng position)
  {
    m_oPosition = position;
    return this;
  }

  public MarkerOptions title(String title)
  {
    m_szTitle = title;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor icon)
  {
    m_oIcon = icon;
    return this;
  }

  public LatLng getPosition()
  {
    return m_oPosition;
  }

  public String getTitle()
  {
    return m_szTitle;
  }

  public BitmapDescriptor getIcon()
  {
    return m_oIcon;
  }
}
