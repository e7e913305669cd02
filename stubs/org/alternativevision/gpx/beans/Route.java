// REPLACEMENT (working; the original gpx-parser library is not served by any registry):
// a rte with its rtept, in order.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Route
{
  private ArrayList<Waypoint> m_lRoutePoints = new ArrayList<>();

  public ArrayList<Waypoint> getRoutePoints()
  {
    return m_lRoutePoints;
  }

  public void setRoutePoints(ArrayList<Waypoint> routePoints)
  {
    m_lRoutePoints = routePoints;
  }
}
