// STAND-IN (not Google Analytics): plain stand-in for GA v3's GoogleAnalytics.
// Calls are accepted, nothing is sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics
{
  private static final GoogleAnalytics s_oInstance = new GoogleAnalytics();

  private GoogleAnalytics()
  {
  }

  public static GoogleAnalytics getInstance(Context context)
  {
    return s_oInstance;
  }

  public Tracker getTracker(String trackingId)
  {
    return new Tracker(trackingId);
  }
}
