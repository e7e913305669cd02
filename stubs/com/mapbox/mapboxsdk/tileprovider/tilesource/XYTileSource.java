// Stand-in for the map library's XY tile source: keeps its name, zoom range, tile size,
// file extension and base URLs. No tiles are fetched.
package com.mapbox.mapboxsdk.tileprovider.tilesource;

import com.mapbox.mapboxsdk.ResourceProxy;

public class XYTileSource {
    private final String name;
    private final ResourceProxy.string resourceId;
    private final int minZoom;
    private final int maxZoom;
    private final int tileSizePixels;
    private final String imageExtension;
    private final String[] baseUrls;

    public XYTileSource(String name, ResourceProxy.string resourceId, int minZoom, int maxZoom,
                        int tileSizePixels, String imageExtension, String... baseUrls) {
        this.name = name;
        this.resourceId = resourceId;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileSizePixels = tileSizePixels;
        this.imageExtension = imageExtension;
        this.baseUrls = baseUrls;
    }

    public int getMinimumZoomLevel() { return minZoom; }

    public int getMaximumZoomLevel() { return maxZoom; }
}
