// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
  private final List<LatLng> m_lPoints = new ArrayList<>();
  private int m_iColor = 0xff000000;
  private float m_fWidth = 10f;

  public PolylineOptions color(int color)
  {
    m_iColor = color;
    return this;
  }

  public PolylineOptions width(float width)
  {
    m_fWidth = width;
    return this;
  }

  public PolylineOptions add(LatLng point)
  {
    m_lPoints.add(point);
    return this;
  }

  public List<LatLng> getPoints()
  {
    return m_lPoints;
  }

  public int getColor()
  {
    return m_iColor;
  }

  public float getWidth()
  {
    return m_fWidth;
  }
}
