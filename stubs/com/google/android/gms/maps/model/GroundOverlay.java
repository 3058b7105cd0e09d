// Stand-in for the Google Maps SDK's GroundOverlay (the SDK needs Google Play services on a device):
// an image laid over a rectangle of the map, which can be shown, hidden or removed.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private boolean visible = true;
    private boolean removed;

    public GroundOverlay(GroundOverlayOptions options) {
        if (options.getImage() == null || options.getBounds() == null) {
            throw new IllegalArgumentException("a ground overlay needs an image and a position");
        }
        image = options.getImage();
        bounds = options.getBounds();
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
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
