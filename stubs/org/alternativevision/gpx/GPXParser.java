// REPLACEMENT (working; the original gpx-parser library is not served by any registry):
// reads trk/trkseg/trkpt and rte/rtept lat/lon attributes with Android's XML pull parser
// (android.util.Xml, which also runs under Robolectric). Other elements are skipped.
// A document whose root element is not <gpx>, malformed XML or a point without valid lat/lon
// throws.
package org.alternativevision.gpx;

import android.util.Xml;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class GPXParser
{
  public GPX parseGPX(InputStream in) throws IOException, XmlPullParserException
  {
    XmlPullParser p = Xml.newPullParser();
    p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    p.setInput(in, null);

    int ev = p.next();
    while (ev != XmlPullParser.START_TAG && ev != XmlPullParser.END_DOCUMENT)
      ev = p.next();
    if (ev != XmlPullParser.START_TAG || !"gpx".equals(p.getName()))
      throw new XmlPullParserException("not a GPX document", p, null);

    GPX gpx = new GPX();
    Track track = null;
    Route route = null;
    int depth = p.getDepth();
    while ((ev = p.next()) != XmlPullParser.END_DOCUMENT)
    {
      if (ev == XmlPullParser.START_TAG)
      {
        String name = p.getName();
        int d = p.getDepth();
        if (d == depth + 1 && "trk".equals(name))
        {
          track = new Track();
          gpx.addTrack(track);
        }
        else if (d == depth + 1 && "rte".equals(name))
        {
          route = new Route();
          gpx.addRoute(route);
        }
        else if (track != null && d == depth + 3 && "trkpt".equals(name))
          track.getTrackPoints().add(point(p));
        else if (route != null && d == depth + 2 && "rtept".equals(name))
          route.getRoutePoints().add(point(p));
      }
      else if (ev == XmlPullParser.END_TAG && p.getDepth() == depth + 1)
      {
        track = null;
        route = null;
      }
    }
    return gpx;
  }

  private static Waypoint point(XmlPullParser p) throws XmlPullParserException
  {
    Waypoint w = new Waypoint();
    try
    {
      w.setLatitude(Double.valueOf(p.getAttributeValue(null, "lat").trim()));
      w.setLongitude(Double.valueOf(p.getAttributeValue(null, "lon").trim()));
    }
    catch (RuntimeException e)
    {
      throw new XmlPullParserException("bad lat/lon in <" + p.getName() + ">", p, e);
    }
    return w;
  }
}
