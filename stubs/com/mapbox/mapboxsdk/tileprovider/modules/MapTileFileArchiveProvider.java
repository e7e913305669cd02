// Stand-in for the map library's offline-archive module: keeps the archives it is given.
// No tiles are read.
package com.mapbox.mapboxsdk.tileprovider.modules;

import com.mapbox.mapboxsdk.tileprovider.tilesource.XYTileSource;
import com.mapbox.mapboxsdk.tileprovider.util.SimpleRegisterReceiver;

public class MapTileFileArchiveProvider extends MapTileModuleProviderBase {
    private final SimpleRegisterReceiver registerReceiver;
    private final XYTileSource tileSource;
    private final IArchiveFile[] archives;

    public MapTileFileArchiveProvider(SimpleRegisterReceiver registerReceiver, XYTileSource tileSource,
                                      IArchiveFile[] archives) {
        this.registerReceiver = registerReceiver;
        this.tileSource = tileSource;
        this.archives = archives;
    }
}
