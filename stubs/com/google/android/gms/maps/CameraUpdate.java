// Stand-in for the Google Maps SDK's CameraUpdate (the SDK needs Google Play services on a device):
// a camera move, worked out against the current camera and the map's size in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Tiles are 256 dp wide, so the whole world is 256 * 2^zoom dp across. */
    private static final double TILE_SIZE_DP = 256.0;

    private final LatLng target;
    private final Float zoom;
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The camera after this update, before the map's zoom and target limits are applied. Bounds
     * are fitted into the given map size (pixels) less the padding, or into width/height when the
     * update was made with its own size.
     */
    CameraPosition apply(CameraPosition current, int mapWidthPx, int mapHeightPx, float density) {
        if (position != null) {
            return position;
        }
        if (bounds == null) {
            return new CameraPosition(target, zoom != null ? zoom : current.zoom, current.tilt, current.bearing);
        }
        int w = width > 0 ? width : mapWidthPx;
        int h = height > 0 ? height : mapHeightPx;
        double availableX = Math.max(1, w - 2 * padding) / density;
        double availableY = Math.max(1, h - 2 * padding) / density;

        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double spanX = (east >= west ? east - west : east - west + 360.0) / 360.0;
        double ySouth = mercatorY(bounds.southwest.latitude);
        double yNorth = mercatorY(bounds.northeast.latitude);
        double spanY = ySouth - yNorth;

        double zoomX = spanX > 0 ? log2(availableX / (TILE_SIZE_DP * spanX)) : Double.POSITIVE_INFINITY;
        double zoomY = spanY > 0 ? log2(availableY / (TILE_SIZE_DP * spanY)) : Double.POSITIVE_INFINITY;
        float fitZoom = (float) Math.min(zoomX, zoomY);

        double centreLat = latitudeForMercatorY((ySouth + yNorth) / 2.0);
        LatLng centre = new LatLng(centreLat, bounds.getCenter().longitude);
        return new CameraPosition(centre, fitZoom, 0f, 0f);
    }

    /** 0 at the top of the world map, 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeForMercatorY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
