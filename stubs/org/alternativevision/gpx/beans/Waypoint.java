// REPLACEMENT (working; the original gpx-parser library is not served by any registry):
// a GPX point (trkpt, rtept) with its lat/lon attributes.
package org.alternativevision.gpx.beans;

public class Waypoint
{
  private Double m_dLatitude;
  private Double m_dLongitude;

  public Double getLatitude()
  {
    return m_dLatitude;
  }

  public void setLatitude(Double latitude)
  {
    m_dLatitude = latitude;
  }

  public Double getLongitude()
  {
    return m_dLongitude;
  }

  public void setLongitude(Double longitude)
  {
    m_dLongitude = longitude;
  }
}
