// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
// Keeps the exact name com.google.android.gms.maps.MapView and is a FrameLayout (the app's
// GridLayoutView checks the name). It draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout
{
  private final GoogleMap m_oMap = new GoogleMap();

  public MapView(Context context)
  {
    super(context);
  }

  public GoogleMap getMap()
  {
    return m_oMap;
  }

  public void onCreate(Bundle savedInstanceState)
  {
  }

  public void onResume()
  {
  }

  public void onPause()
  {
  }

  public void onDestroy()
  {
  }

  public void onLowMemory()
  {
  }

  public void onSaveInstanceState(Bundle outState)
  {
  }
}
