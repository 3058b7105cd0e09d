// Stand-in for the Google Maps SDK's tile provider interface (the SDK needs Google Play services on a device):
// a source of map tiles by x, y and zoom.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
