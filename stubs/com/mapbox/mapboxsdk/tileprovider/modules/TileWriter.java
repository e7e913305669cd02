// Stand-in for the map library's tile cache writer. Nothing is written.
package com.mapbox.mapboxsdk.tileprovider.modules;

public class TileWriter {
}
