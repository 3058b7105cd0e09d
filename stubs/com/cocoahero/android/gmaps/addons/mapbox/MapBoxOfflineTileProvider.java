// Replacement for cocoahero's android-gmaps-addons MapBoxOfflineTileProvider (no registry release;
// the app calls a (Context, File) form): a map TileProvider that reads the tile images of an MBTiles
// SQLite file (table tiles: zoom_level, tile_column, tile_row with TMS's flipped y, tile_data).
package com.cocoahero.android.gmaps.addons.mapbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import java.io.File;

public class MapBoxOfflineTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;

    private SQLiteDatabase database;

    public MapBoxOfflineTileProvider(Context context, File file) {
        database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /** x and y count from the top-left tile, as the map asks; MBTiles rows count from the bottom. */
    @Override
    public synchronized Tile getTile(int x, int y, int zoom) {
        if (database == null) {
            return NO_TILE;
        }
        int tmsY = (1 << zoom) - 1 - y;
        try (Cursor cursor = database.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[] {String.valueOf(zoom), String.valueOf(x), String.valueOf(tmsY)})) {
            return cursor.moveToFirst() ? new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0)) : NO_TILE;
        }
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
