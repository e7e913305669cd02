// REPLACEMENT (working; the original gpx-parser library is not served by any registry):
// the parsed document: its tracks and routes.
package org.alternativevision.gpx.beans;

import java.util.HashSet;

public class GPX
{
  private final HashSet<Track> m_oTracks = new HashSet<>();
  private final HashSet<Route> m_oRoutes = new HashSet<>();

  public HashSet<Track> getTracks()
  {
    return m_oTracks;
  }

  public void addTrack(Track track)
  {
    m_oTracks.add(track);
  }

  public HashSet<Route> getRoutes()
  {
    return m_oRoutes;
  }

  public void addRoute(Route route)
  {
    m_oRoutes.add(route);
  }
}
