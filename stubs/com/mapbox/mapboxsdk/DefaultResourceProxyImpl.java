// Stand-in for the map library's default resource proxy: keeps the context it is given.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class DefaultResourceProxyImpl implements ResourceProxy {
    private final Context context;

    public DefaultResourceProxyImpl(Context context) {
        this.context = context;
    }
}
