// Stand-in for the map library's tile archive type.
package com.mapbox.mapboxsdk.tileprovider.modules;

public interface IArchiveFile {
}
