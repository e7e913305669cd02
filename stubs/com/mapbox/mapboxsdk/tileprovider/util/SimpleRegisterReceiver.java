// Stand-in for the map library's receiver registrar: keeps the context it is given.
package com.mapbox.mapboxsdk.tileprovider.util;

import android.content.Context;

public class SimpleRegisterReceiver {
    private final Context context;

    public SimpleRegisterReceiver(Context context) {
        this.context = context;
    }
}
