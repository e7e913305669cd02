// Stand-in for the map library's provider array: keeps the tile source, the receiver and the
// module providers in lookup order. No tiles are loaded.
package com.mapbox.mapboxsdk.tileprovider;

import com.mapbox.mapboxsdk.tileprovider.modules.MapTileModuleProviderBase;
import com.mapbox.mapboxsdk.tileprovider.tilesource.XYTileSource;
import com.mapbox.mapboxsdk.tileprovider.util.SimpleRegisterReceiver;

public class MapTileProviderArray extends MapTileProviderBase {
    private final SimpleRegisterReceiver registerReceiver;
    private final MapTileModuleProviderBase[] providers;

    public MapTileProviderArray(XYTileSource tileSource, SimpleRegisterReceiver registerReceiver,
                                MapTileModuleProviderBase[] providers) {
        super(tileSource);
        this.registerReceiver = registerReceiver;
        this.providers = providers;
    }
}
