// Stand-in for the map library's tile provider base: keeps the tile source. No tiles are loaded.
package com.mapbox.mapboxsdk.tileprovider;

import com.mapbox.mapboxsdk.tileprovider.tilesource.XYTileSource;

public abstract class MapTileProviderBase {
    private final XYTileSource tileSource;

    protected MapTileProviderBase(XYTileSource tileSource) {
        this.tileSource = tileSource;
    }

    public XYTileSource getTileSource() { return tileSource; }
}
