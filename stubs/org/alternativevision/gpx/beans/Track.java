// REPLACEMENT (working; the original gpx-parser library is not served by any registry):
// a trk; its points are those of all its trkseg, in order.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track
{
  private ArrayList<Waypoint> m_lTrackPoints = new ArrayList<>();

  public ArrayList<Waypoint> getTrackPoints()
  {
    return m_lTrackPoints;
  }

  public void setTrackPoints(ArrayList<Waypoint> trackPoints)
  {
    m_lTrackPoints = trackPoints;
  }
}
