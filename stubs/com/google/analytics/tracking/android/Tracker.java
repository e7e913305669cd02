// STAND-IN (not Google Analytics): plain stand-in for GA v3's Tracker.
// set() keeps the value; send() accepts the hit and sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker
{
  private final Map<String, String> m_mValues = new HashMap<>();

  Tracker(String trackingId)
  {
    m_mValues.put("&tid", trackingId);
  }

  public synchronized void set(String key, String value)
  {
    m_mValues.put(key, value);
  }

  public synchronized String get(String key)
  {
    return m_mValues.get(key);
  }

  /**
   * GA v3 merges these with the set() values and queues the hit.
   */
  public void send(Map<String, String> params)
  {
    // Nothing is sent.
  }
}
