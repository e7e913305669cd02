// Stand-in for the map library's tile module provider base: the common type of the modules.
package com.mapbox.mapboxsdk.tileprovider.modules;

public abstract class MapTileModuleProviderBase {
}
