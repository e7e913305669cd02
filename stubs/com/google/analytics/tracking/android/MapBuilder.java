// STAND-IN (not Google Analytics): plain stand-in for GA v3's MapBuilder.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder
{
  private final Map<String, String> m_mValues = new HashMap<>();

  public static MapBuilder createAppView()
  {
    return new MapBuilder().set("&t", "appview");
  }

  public static MapBuilder createEvent(String category, String action, String label, Long value)
  {
    return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
      .set("&el", label).set("&ev", value != null ? value.toString() : null);
  }

  public static MapBuilder createSocial(String network, String action, String target)
  {
    return new MapBuilder().set("&t", "social").set("&sn", network).set("&sa", action)
      .set("&st", target);
  }

  public MapBuilder set(String key, String value)
  {
    if (value != null)
      m_mValues.put(key, value);
    else
      m_mValues.remove(key);
    return this;
  }

  public Map<String, String> build()
  {
    return new HashMap<>(m_mValues);
  }
}
