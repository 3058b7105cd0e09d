// Stand-in for the Google Maps SDK's Polyline (the SDK needs Google Play services on a device):
// a line drawn on the map, keeping the points, width and colour its options gave it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final float zIndex;
    private final boolean geodesic;
    private boolean removed;

    public Polyline(PolylineOptions options) {
        points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        width = options.getWidth();
        color = options.getColor();
        zIndex = options.getZIndex();
        geodesic = options.isGeodesic();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
