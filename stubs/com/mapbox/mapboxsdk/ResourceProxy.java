// Stand-in for the map library's resource proxy: only the type and the string key the app names.
package com.mapbox.mapboxsdk;

public interface ResourceProxy {
    enum string { unknown }
}
