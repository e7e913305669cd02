// Stand-in for the map library's MBTiles archive: keeps the file it is given. Nothing is read.
package com.mapbox.mapboxsdk.tileprovider.modules;

import java.io.File;

public class MBTilesFileArchive implements IArchiveFile {
    private final File file;

    private MBTilesFileArchive(File file) {
        this.file = file;
    }

    public static MBTilesFileArchive getDatabaseFileArchive(File file) {
        return new MBTilesFileArchive(file);
    }
}
