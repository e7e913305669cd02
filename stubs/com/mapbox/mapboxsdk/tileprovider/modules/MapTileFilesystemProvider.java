// Stand-in for the map library's cached-tile module: keeps what it is given. No tiles are read.
package com.mapbox.mapboxsdk.tileprovider.modules;

import com.mapbox.mapboxsdk.tileprovider.tilesource.XYTileSource;
import com.mapbox.mapboxsdk.tileprovider.util.SimpleRegisterReceiver;

public class MapTileFilesystemProvider extends MapTileModuleProviderBase {
    private final SimpleRegisterReceiver registerReceiver;
    private final XYTileSource tileSource;

    public MapTileFilesystemProvider(SimpleRegisterReceiver registerReceiver, XYTileSource tileSource) {
        this.registerReceiver = registerReceiver;
        this.tileSource = tileSource;
    }
}
