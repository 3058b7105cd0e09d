// Stand-in for the Google Maps SDK's TileOverlay (the SDK needs Google Play services on a device):
// a tile layer on the map; while visible, its tiles are read from its provider.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final float zIndex;
    private boolean visible = true;
    private boolean removed;

    public TileOverlay(TileOverlayOptions options) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("a tile overlay needs a tile provider");
        }
        tileProvider = options.getTileProvider();
        zIndex = options.getZIndex();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
