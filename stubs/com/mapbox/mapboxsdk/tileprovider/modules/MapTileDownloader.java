// Stand-in for the map library's download module: keeps what it is given. Nothing is downloaded.
package com.mapbox.mapboxsdk.tileprovider.modules;

import com.mapbox.mapboxsdk.tileprovider.tilesource.XYTileSource;
import com.mapbox.mapboxsdk.views.MapView;

public class MapTileDownloader extends MapTileModuleProviderBase {
    private final XYTileSource tileSource;
    private final TileWriter tileWriter;
    private final Object networkAvailabilityCheck;
    private final Object extra;
    private boolean highDensity;
    private MapView mapView;

    public MapTileDownloader(XYTileSource tileSource, TileWriter tileWriter,
                             Object networkAvailabilityCheck, Object extra) {
        this.tileSource = tileSource;
        this.tileWriter = tileWriter;
        this.networkAvailabilityCheck = networkAvailabilityCheck;
        this.extra = extra;
    }

    public void setHighDensity(boolean highDensity) {
        this.highDensity = highDensity;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }
}
