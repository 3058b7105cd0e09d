// Stand-in for the Google Maps SDK's GoogleMap (the SDK needs Google Play services on a device): draws
// nothing, but keeps the markers, polylines, ground and tile overlays, map type, zoom limits, camera
// position and listeners it is given, so that a screen's pins and track can be read back.
// Camera moves are applied at once (within the zoom and target limits); the camera listeners and
// the map-loaded callback are posted to the main looper, as the map would call them after drawing.
// Test hooks: getMarkers(), getPolylines(), getGroundOverlays(), getTileOverlays(),
// performMarkerClick(marker), performInfoWindowClick(marker), performMapClick(latLng).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float LOWEST_ZOOM = 2f;
    private static final float HIGHEST_ZOOM = 21f;
    /** Used for bounds fitting while the map view has no size yet. */
    private static final int UNLAID_SIZE_PX = 480;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Told once each camera move has ended. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** The view the map shows in: its size is used for fitting bounds, its context holds the permissions. */
    View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private int mapType = MAP_TYPE_NORMAL;
    private float minZoomPreference = LOWEST_ZOOM;
    private float maxZoomPreference = HIGHEST_ZOOM;
    private LatLngBounds cameraTargetBounds;
    private boolean myLocationEnabled;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), LOWEST_ZOOM, 0f, 0f);
    private CancelableCallback runningAnimation;

    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraMoveListener onCameraMoveListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- Drawn objects

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, line and overlay. */
    public void clear() {
        for (Marker marker : markers) marker.remove();
        for (Polyline polyline : polylines) polyline.remove();
        for (GroundOverlay overlay : groundOverlays) overlay.remove();
        for (TileOverlay overlay : tileOverlays) overlay.remove();
        markers.clear();
        polylines.clear();
        groundOverlays.clear();
        tileOverlays.clear();
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        return onMap(markers);
    }

    public List<Polyline> getPolylines() {
        List<Polyline> result = new ArrayList<>();
        for (Polyline polyline : polylines) if (!polyline.isRemoved()) result.add(polyline);
        return result;
    }

    public List<GroundOverlay> getGroundOverlays() {
        List<GroundOverlay> result = new ArrayList<>();
        for (GroundOverlay overlay : groundOverlays) if (!overlay.isRemoved()) result.add(overlay);
        return result;
    }

    public List<TileOverlay> getTileOverlays() {
        List<TileOverlay> result = new ArrayList<>();
        for (TileOverlay overlay : tileOverlays) if (!overlay.isRemoved()) result.add(overlay);
        return result;
    }

    private static List<Marker> onMap(List<Marker> all) {
        List<Marker> result = new ArrayList<>();
        for (Marker marker : all) if (!marker.isRemoved()) result.add(marker);
        return result;
    }

    // ---- Map settings

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public float getMinZoomPreference() {
        return minZoomPreference;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = Math.max(LOWEST_ZOOM, Math.min(HIGHEST_ZOOM, minZoomPreference));
        if (this.maxZoomPreference < this.minZoomPreference) {
            this.maxZoomPreference = this.minZoomPreference;
        }
        applyCamera(cameraPosition, false);
    }

    public float getMaxZoomPreference() {
        return maxZoomPreference;
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = Math.max(LOWEST_ZOOM, Math.min(HIGHEST_ZOOM, maxZoomPreference));
        if (this.minZoomPreference > this.maxZoomPreference) {
            this.minZoomPreference = this.maxZoomPreference;
        }
        applyCamera(cameraPosition, false);
    }

    /** Keeps the camera target inside bounds; null lifts the limit. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
        applyCamera(cameraPosition, false);
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Like the SDK, turning the my-location layer on needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view != null
                && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    // ---- Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cancelRunningAnimation();
        applyCamera(resolve(update), true);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** The animation is over at once; callback.onFinish follows the camera listeners. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        cancelRunningAnimation();
        applyCamera(resolve(update), true);
        if (callback != null) {
            runningAnimation = callback;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (runningAnimation == callback) {
                        runningAnimation = null;
                        callback.onFinish();
                    }
                }
            });
        }
    }

    private void cancelRunningAnimation() {
        CancelableCallback running = runningAnimation;
        runningAnimation = null;
        if (running != null) {
            running.onCancel();
        }
    }

    private CameraPosition resolve(CameraUpdate update) {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        if (width == 0 || height == 0) {
            width = UNLAID_SIZE_PX;
            height = UNLAID_SIZE_PX;
        }
        return update.apply(cameraPosition, width, height, density);
    }

    private void applyCamera(CameraPosition wanted, boolean notify) {
        float zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, wanted.zoom));
        LatLng target = wanted.target;
        if (cameraTargetBounds != null && !cameraTargetBounds.contains(target)) {
            LatLng sw = cameraTargetBounds.southwest;
            LatLng ne = cameraTargetBounds.northeast;
            double lat = Math.max(sw.latitude, Math.min(ne.latitude, target.latitude));
            double lng = target.longitude;
            if (sw.longitude <= ne.longitude) {
                lng = Math.max(sw.longitude, Math.min(ne.longitude, lng));
            }
            target = new LatLng(lat, lng);
        }
        CameraPosition moved = new CameraPosition(target, zoom, wanted.tilt, wanted.bearing);
        boolean changed = !moved.target.equals(cameraPosition.target) || moved.zoom != cameraPosition.zoom
                || moved.tilt != cameraPosition.tilt || moved.bearing != cameraPosition.bearing;
        cameraPosition = moved;
        if (notify) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onCameraMoveListener != null) {
                        onCameraMoveListener.onCameraMove();
                    }
                    if (onCameraChangeListener != null) {
                        onCameraChangeListener.onCameraChange(cameraPosition);
                    }
                }
            });
        } else if (changed && onCameraChangeListener != null) {
            final OnCameraChangeListener listener = onCameraChangeListener;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraChange(cameraPosition);
                }
            });
        }
    }

    // ---- Listeners

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    /** Nothing needs drawing, so the map has loaded as soon as the main looper runs. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    // ---- Taps (what the map would do when the user taps it)

    /**
     * A tap on marker: the click listener is asked first; when it does not consume the tap, the map
     * does what it does by default: shows the marker's info window (hiding any other) and centres
     * the camera on it. Returns whether the listener consumed the tap.
     */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            for (Marker other : markers) {
                other.hideInfoWindow();
            }
            marker.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return consumed;
    }

    /** A tap on marker's info window; it can only be tapped while shown. Returns whether it was. */
    public boolean performInfoWindowClick(Marker marker) {
        if (!marker.isInfoWindowShown()) {
            return false;
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
        return true;
    }

    /** A tap on the map away from any marker. */
    public void performMapClick(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }
}
