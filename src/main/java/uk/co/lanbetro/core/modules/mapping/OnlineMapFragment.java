/*
 * Shows a Google map in one of three modes chosen from the fragment arguments: a single trail with
 * its track, numbered waypoint pins and check-in flow; a single place; or a filtered set of places
 * and trail start pins. setupContentLayout prepares views and flags, then setupMap fixes the
 * visible lists and requests the map. Once the map is ready, a bounds-only pass frames the camera,
 * and populateMap draws markers, tracks and the chosen map style once tiles load, after a
 * 10-second timeout, or at once when offline. updateMarkers rebuilds the shared marker lists, and
 * the marker click listener maps each marker back to a waypoint, place or trail.
 */
package uk.co.lanbetro.core.modules.mapping;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cocoahero.android.gmaps.addons.mapbox.MapBoxOfflineTileProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.alternativevision.gpx.beans.Waypoint;

import trikita.log.Log;

import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.BaseActivity;
import uk.co.lanbetro.core.activities.classes.SDImageLoader;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.map.MapPinDrawable;
import uk.co.lanbetro.core.model.AppPreferences;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.Bundles;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.DefinedWaypoint;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.QuizBundle;
import uk.co.lanbetro.core.model.Reward;
import uk.co.lanbetro.core.model.RewardBundle;
import uk.co.lanbetro.core.model.Section;
import uk.co.lanbetro.core.model.StoreTrailCheckinStatus;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.BaseFragment;
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent;
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager;
import uk.co.lanbetro.core.modules.beacons.Beacon;
import uk.co.lanbetro.core.modules.beacons.BeaconManager;
import uk.co.lanbetro.core.modules.places.PlaceActivity;
import uk.co.lanbetro.core.modules.quiz.QuizActivity;
import uk.co.lanbetro.core.modules.rewards.RewardsActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity;
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment;
import uk.co.lanbetro.core.modules.updater.MediaLibrary;
import uk.co.lanbetro.core.storage.StorageManager;
import uk.co.lanbetro.core.theme.Theme;
import uk.co.lanbetro.core.utils.AssetReader;

public class OnlineMapFragment extends BaseFragment implements MapToolbarListener, MapRotationListener, MapControllerListener {

    public static final String ZOOM_POS_EXTRA = "MAP_POS_EXTRA";
    public static final String FILTER_EXTRA = "FILTER_EXTRA";
    public static final String DEFAULT_FILTER_EXTRA = "DEFAULT_FILTER_EXTRA";
    /**
     * When true in the arguments, the map-ready callback shows the trail completion dialog once,
     * guarded by mTrailCompletedShown.
     */
    public static final String SHOW_TRAIL_COMPLETED_EXTRA = "SHOW_TRAIL_COMPLETED_EXTRA";
    /**
     * Holds a zero-based waypoint index; addRoute reads it with -1 as the default, and -1 means no
     * waypoint callout is opened.
     */
    public static final String SHOW_WAYPOINT_EXTRA = "SHOW_WAYPOINT_EXTRA";
    /**
     * The presence of this argument is what isRoute tests; getWalkingRouteBundle loads the trail
     * from it, and a non-null trail switches the whole fragment into trail mode.
     */
    public static final String ROUTE_BUNDLE_ID_EXTRA = "ROUTE_BUNDLE_ID_EXTRA";
    public static final String BOUNDING_BOX_EXTRA = "BOUNDING_BOX_EXTRA";
    /**
     * When true, getSinglePlace never looks up a place, and setupMap builds the visible places
     * with placesForWhenShowingRoute instead of the filter.
     */
    public static final String SHOW_ONLY_ROUTE_EXTRA = "SHOW_ONLY_ROUTE_EXTRA";
    /**
     * Start-pins mode: no places are shown, trail start pins come from the filter, rotation
     * updates are not started, and the pause-trail offer is allowed even with a trail id.
     */
    public static final String ONLY_SHOW_ROUTE_START_PINS_EXTRA = "ONLY_SHOW_ROUTE_START_PINS_EXTRA";
    private static final String TAG = "OnlineMapFragment";
    private static final int FILTER_INDEX_ROUTES = Integer.MAX_VALUE;
    /**
     * These strings are the values allowed in the theme's map_types list and the cases of
     * updateForSelectedMapStyle. The three values that begin with offline_tiles share that prefix,
     * and that prefix alone decides whether the tile overlay stays visible.
     */
    private static final String MAP_TYPE_NORMAL = "normal";
    private static final String MAP_TYPE_SATELLITE = "satellite";
    private static final String MAP_TYPE_OFFLINE_TILES = "offline_tiles";
    private static final String MAP_TYPE_OFFLINE_TILES_NORMAL = "offline_tiles_normal";
    private static final String MAP_TYPE_OFFLINE_TILES_SATELLITE = "offline_tiles_satellite";
    private static final String MAP_TYPE_OFFLINE_OVERLAY = "offline_overlay";
    private static final String MAP_TYPE_OFFLINE_IMAGES_SATELLITE = "offline_images_satellite";
    private static final String MAP_TYPE_OFFLINE_IMAGES_NORMAL = "offline_images_normal";
    /**
     * Waypoints draw above place and trail-start pins, which share one level, and the track line
     * draws beneath all of them.
     */
    private static final int Z_INDEX_WAYPOINTS = 1001;
    private static final int Z_INDEX_ROUTE_START = 1000;
    private static final int Z_INDEX_PLACES = 1000;
    private static final int Z_INDEX_TRACK = 999;
    private static final int Z_INDEX_MY_LOCATION = 2000;
    /**
     * Null until the getMapAsync callback runs; every method that touches the map is reached only
     * from that callback or from user actions that follow it.
     */
    private GoogleMap mMap;
    /**
     * A marker's position in this list is taken as its waypoint index by the click listener and by
     * updateWaypoints. addWayPoints replaces the list on every call, including the bounds-only
     * pass.
     */
    private List<Marker> mWaypointMarkers;
    private List<Marker> mRouteStartMarkers;
    private List<Marker> mPlaceMarkers;
    /**
     * Set by the first populateMap call so that the map-loaded callback and the 10-second timeout
     * cannot both populate the map.
     */
    private boolean mMapPopulated = false;
    /**
     * Cached by getRouteBundle; a non-null value means trail mode and is read throughout to pick
     * trail-specific behaviour.
     */
    private TrailBundle mRouteBundle;
    private TrailCompletionManager mTrailCompletionManager;
    private PageBundle mSinglePlace;
    /**
     * False until the first camera move, which then applies the selected map style instead of
     * adjusting zoom.
     */
    private boolean mInitialMapZoom;
    /**
     * Online zoom limits from the theme; either is null when its key is absent, and then
     * updateZoom does nothing.
     */
    private Float zoomMax;
    private Float zoomMin;
    /**
     * Offline tile zoom limits; both are set, or both are null, depending on whether the theme has
     * both keys.
     */
    private Float zoomOfflineMin;
    private Float zoomOfflineMax;
    private SupportMapFragment mMapView;
    private SDImageLoader mImageLoader = new SDImageLoader();
    private boolean mTrailCompletedShown;
    private boolean mDisableWaypointNumber;
    /**
     * Id of the place whose marker currently shows the beacon pin, or null;
     * drawableResourceIdForPlace and updateCurrentPlaceBeacon keep it in step with the markers.
     */
    private String mCurrentBeaconPlaceId;
    /**
     * Places to draw as pins; every branch of setupMap fills it, and getBeaconsToFind and the
     * marker click listener read it.
     */
    private List<PageBundle> mVisiblePlaces;
    /**
     * Trails whose start points get pins; it stays null in show-only-route mode, so its readers
     * check for null.
     */
    private List<TrailBundle> mVisibleRouteStartingPoints;
    private boolean mShowOnlyRelatedPlacesForTrails;
    private boolean mShowOnlyTrailStartPoints;
    /**
     * Milliseconds since the epoch of the last pause-trail offer; it starts at 0, so the first
     * check on a new fragment always passes the five-minute gap.
     */
    private long mLastOfferedToPauseTrail;
    private Button mToggleMapButton;
    private ImageButton mCompassButton;
    private MapRotationHelper rotationHelper;
    /**
     * True until moveCameraOnFirstView has run once from the camera-change listener; resetMapZoom
     * reruns that framing later with this already false.
     */
    private boolean mFirstView;
    /**
     * Controls pin-only places, which are toggled apart from the ordinary places and waypoints
     * held under mPlacesWaypointsVisible.
     */
    private boolean mMarkersVisible;
    private boolean mPlacesWaypointsVisible;
    /**
     * Created once by addOfflineTiles and then only shown or hidden; it is nulled after mMap.clear
     * so that it is built again.
     */
    private TileOverlay mOfflineTileOverlay;
    /**
     * Ground overlays for the image map styles; null means none were built, while a list means
     * they were built or are still arriving from AddGroundOverlay.
     */
    private List<GroundOverlay> mOfflineImageOverlays;
    /**
     * Null until updateForSelectedMapStyle picks the first configured type; toggleMapStyle does
     * nothing while it is null.
     */
    private String mCurrentMapType;
    private ImageView mMapKey;
    private ProgressDialog mProgressDialog;
    private TextView mAccuracyHelper;
    private MapToolbarController mMapToolbarController;
    private final Handler mHandler = new Handler();
    /**
     * Posted for 10 seconds when a network is present and cancelled by the map-loaded callback. If
     * it runs first, it warns that the map could not load and still calls populateMap, so pins
     * appear without base tiles.
     */
    private final Runnable mExpiredRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            new AlertDialog.Builder(getContext())
                .setTitle(Localiser.INSTANCE.stringForIdentifier("map_no_internet_connection"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("map_no_internet_connection_body"))
                .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null).show();

            populateMap();
        }
    };
    private CheckInManager mCheckInManager;
    private final Handler mShowMapKeyHandler = new Handler();
    private MapBoxOfflineTileProvider mOfflineTileProvider;
    private MapListController mMapListController;
    private MapFilter mMapFilter;
    private MapTransparentDialog mMapDialog;
    /**
     * Registered in onResume and removed in onPause. Each trail update redraws the waypoint icons,
     * since completion state may have changed, and shows the completion dialog when the current
     * trail is now complete.
     */
    private BroadcastReceiver mTrailUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWaypoints();
            TrailCompletionManager manager = new TrailCompletionManager(getContext());

            if (mRouteBundle != null && manager.isTrailCompleted(mRouteBundle.getBundleId())) {
                trailCompleted();
            }

        }
    };

    /**
     * The flags set here are read by setupMap and configureVisibleMarkers, so they must be
     * assigned before setupMap runs at the end.
     */
    @Override
    public void setupContentLayout(View view, Bundle savedInstanceState) {
        setTitle(Theme.getInstance().getString("modules.map.title"));
        View toolbarView = view.findViewById(R.id.lyt_toolbar);

        if (MapToolbarController.Companion.isEnabled()) {
            final boolean onlyTrailStartPins =
                getArgumentBoolean(ONLY_SHOW_ROUTE_START_PINS_EXTRA, false);
            final boolean disableAutoCentering =
                !Theme.getInstance().getBoolean("modules.map.always_allow_auto_rotation_centering");
            // The toolbar's filter button is hidden for a trail, for a single place, or when the
            // theme disables filtering.
            final boolean hideMapFilter =
                getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null) != null
                    || Theme.getInstance().getBoolean("modules.map.filter_button_disabled")
                    || isSinglePlace();
            mMapToolbarController = new MapToolbarController(
                getContext(),
                toolbarView,
                MapToolbarButton.Companion.standardButtons(
                    true,
                    true,
                    true,
                    true,
                    getRouteBundle() == null
                ),
                this,
                onlyTrailStartPins && disableAutoCentering,
                hideMapFilter
            );
        } else {
            toolbarView.setVisibility(View.GONE);
        }

        mMapDialog = new MapTransparentDialog(view);
        mMapKey = view.findViewById(R.id.map_key);
        mAccuracyHelper = view.findViewById(R.id.txt_accuracy_helper);
        updateAccuracyLabel();
        mCheckInManager = new CheckInManager(getContext());
        mTrailCompletionManager = new TrailCompletionManager(getContext());
        mShowOnlyRelatedPlacesForTrails = Theme.getInstance().getBoolean("modules.map.show_only_related_places_for_trail");
        mShowOnlyTrailStartPoints = getArgumentBoolean(ONLY_SHOW_ROUTE_START_PINS_EXTRA, false);
        mDisableWaypointNumber = Theme.getInstance().getBoolean("modules.map.waypoint_disable_number");

        if (Theme.getInstance().getBoolean("modules.map.location_debug_enabled")) {
            view.findViewById(R.id.btnLocationDebug).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), LocationDebugActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            view.findViewById(R.id.btnLocationDebug).setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);

        // Both marker kinds start out visible, and mFirstView arms the first-view camera framing
        // done by the camera-change listener.
        mMarkersVisible = true;
        mPlacesWaypointsVisible = true;
        mFirstView = true;
        setupMap(view, savedInstanceState);
    }

    /**
     * On resume the toolbar and list get a fresh location, trail updates start arriving, and
     * waypoint icons are redrawn for completions made elsewhere. rotationHelper is null before the
     * map is ready, so on the first resume rotation is started by moveCameraOnFirstView instead.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mMapToolbarController != null) {
            Location location = getLastLocation();

            if (location != null) {
                mMapToolbarController.locationUpdated(location);
            }
        }

        if (mMapListController != null) {
            mMapListController.reloadData(getContext(), getLastLocation());
        }

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
            mTrailUpdatedReceiver,
            new IntentFilter(TrailCompletionManager.Companion.getTRAIL_UPDATED_BROADCAST())
        );
        updateWaypoints();
        showAssociatedQuizMessage();
        offerToPauseTrail();

        if (rotationHelper != null && !mShowOnlyTrailStartPoints) {
            rotationHelper.startUpdating();
        }

        onImplicitResume();
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume, so the receiver runs only while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mTrailUpdatedReceiver);
        if (rotationHelper != null) {
            rotationHelper.stopUpdating();
        }

        onImplicitPause();
        super.onPause();
    }

    /**
     * Keeps the screen on only in trail mode and only when the theme asks for it.
     */
    private void onImplicitResume() {
        if (mRouteBundle == null
                || !Theme.getInstance().getBoolean("modules.trails.keep_device_awake")) {
            return;
        }

        View view = getView();

        if (view != null) {
            view.setKeepScreenOn(true);
        }
    }

    private void onImplicitPause() {
        View view = getView();

        if (view != null) {
            view.setKeepScreenOn(false);
        }
    }

    /**
     * Showing or hiding the fragment in a transaction does not pause it, so the keep-awake state
     * follows the hidden flag here as well.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (hidden) {
            onImplicitPause();
        } else {
            onImplicitResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tile provider is created by addOfflineTiles and owned by this fragment, so it is
        // closed when the fragment is destroyed.
        if (mOfflineTileProvider != null) {
            mOfflineTileProvider.close();
        }
    }

    /**
     * Shows a hint when there is no location or when the reported accuracy radius is above the
     * theme's threshold. For example, an accuracy of 50 with a threshold of 20 gives the
     * "MapAccuracyLow" text, while 10 gives no text and hides the label.
     */
    private void updateAccuracyLabel() {
        if (Theme.getInstance().getBoolean("modules.map.show_accuracy_helper")) {
            mAccuracyHelper.setVisibility(View.VISIBLE);
        }

        Location location = getLastLocation();
        String labelText = null;

        if (location == null) {
            labelText = Localiser.INSTANCE.stringForIdentifier("MapAccuracyNoLocation");
        } else if (location.getAccuracy() > Theme.getInstance().getFloat("modules.location_alerts.accuracy")) {
            labelText = Localiser.INSTANCE.stringForIdentifier("MapAccuracyLow");
        }

        if (labelText == null) {
            mAccuracyHelper.setVisibility(View.GONE);
        } else {
            // The localised text carries a literal backslash-n pair, which is turned into a real
            // line break; tapping the label dismisses it.
            mAccuracyHelper.setText(labelText.replace("\\n", "\n"));
            mAccuracyHelper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAccuracyHelper.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void locationUpdated() {
        super.locationUpdated();
        updateAccuracyLabel();

        if (mMapToolbarController != null) {
            mMapToolbarController.locationUpdated(getLastLocation());
        }
    }

    /**
     * Caches the place named by the page-id argument. In show-only-route mode no lookup is made
     * and null is returned.
     */
    private PageBundle getSinglePlace() {
        if (mSinglePlace != null) {
            return mSinglePlace;
        }

        if (!getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            String placeId =
                    getArgumentString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", null);
            mSinglePlace = LanbeTroBundleManager.getBundle(
                    getContext(),
                    placeId,
                    "PageBundles",
                    "place",
                    PageBundle.class
            );
        }

        return mSinglePlace;
    }

    /**
     * With the theme's trails.show_places off, only pin-only places remain, and none remain at all
     * while pin-only markers are hidden.
     */
    private List<PageBundle> placesForWhenShowingRoute() {
        List<PageBundle> places = LanbeTroBundleManager.getBundles(
            getActivity(),
            "PageBundles",
            "place",
            PageBundle.class
        );

        if (!Theme.getInstance().getBoolean("modules.trails.show_places")) {
            List<PageBundle> pinOnlyPlaces = new ArrayList<>();

            if (mMarkersVisible) {
                for (PageBundle place : places) {
                    if (place.isPinOnly()) {
                        pinOnlyPlaces.add(place);
                    }
                }
            }

            places = pinOnlyPlaces;
        }

        return places;
    }

    /**
     * Fixes which places and trail starts are visible before asking for the map. The
     * show-only-route branch sets the filter directly and leaves mVisibleRouteStartingPoints null,
     * while the other branch builds a default filter and derives both lists from it.
     */
    private void setupMap(View view, Bundle savedInstanceState) {
        if (getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            if (mShowOnlyTrailStartPoints) {
                mVisiblePlaces = new ArrayList<>();
                mMapFilter = new MapFilter(null, false, true);
            } else {
                mVisiblePlaces = placesForWhenShowingRoute();
                mMapFilter = new MapFilter(null, true, true);
            }

            ((BaseActivity) getActivity()).startBeaconFinder();
        } else {
            configureDefaultFilter();
            configureVisibleMarkers();
        }

        mMapView = ((SupportMapFragment) getChildFragmentManager()
            .findFragmentById(R.id.mapview));
        // Everything in this callback runs after the view setup below has finished, and it reads
        // the lists and filter prepared above.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.setOnMarkerClickListener(new onMarkerClickListener());
                // The theme stores doubles; each value is narrowed to float and boxed, and stays
                // null when its key is missing so that no zoom preference is set.
                zoomMin = Theme.getInstance().has("modules.map.zoom_min") ? (Float) (float) Theme.getInstance().getDouble("modules.map.zoom_min") : null;
                zoomMax = Theme.getInstance().has("modules.map.zoom_max") ? (Float) (float) Theme.getInstance().getDouble("modules.map.zoom_max") : null;

                if (zoomMin != null) {
                    mMap.setMinZoomPreference(zoomMin);
                }

                if (zoomMax != null) {
                    mMap.setMaxZoomPreference(zoomMax);
                }

                if (Theme.getInstance().has("modules.map.zoom_offline_min")
                        && Theme.getInstance().has("modules.map.zoom_offline_max")) {
                    zoomOfflineMin = Theme.getInstance().getFloat("modules.map.zoom_offline_min");
                    zoomOfflineMax = Theme.getInstance().getFloat("modules.map.zoom_offline_max");
                } else {
                    zoomOfflineMin = null;
                    zoomOfflineMax = null;
                }

                TrailBundle routeBundle = getRouteBundle();

                // First pass, for framing only: with checkInternetConnectivity true, addRoute and
                // its helpers add the points to the bounds without drawing, and updateMarkers with
                // zoomMarkers true collects bounds without creating markers. The real drawing
                // happens in populateMap.
                if (routeBundle != null) {
                    addRoute(routeBundle, true);
                } else {
                    updateMarkers(true, true, false, true, false);
                }

                // rotationHelper exists only from this point on, which is why the lifecycle and
                // toolbar methods check it for null.
                rotationHelper = new MapRotationHelper(
                    mMap,
                    getContext(),
                    OnlineMapFragment.this
                );
                List<PageBundle> places = LanbeTroBundleManager.getBundles(
                    getActivity(),
                    "PageBundles",
                    "place",
                    PageBundle.class
                );
                rotationHelper.usePlacesToTrack(places, routeBundle);
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // The first camera change after the map is ready triggers the first-view
                        // framing; moveCameraOnFirstView then clears mFirstView, so this does
                        // nothing afterwards.
                        if (mFirstView) {
                            moveCameraOnFirstView(false);
                        }
                    }
                });

                // The first camera move applies the selected map style; later moves switch
                // between offline tiles and the online map depending on the zoom level.
                mMap.setOnCameraMoveListener(() -> {
                    // mInitialMapZoom turns true on the first move and never goes back to false.
                    if (!mInitialMapZoom) {
                        mInitialMapZoom = true;
                        updateForSelectedMapStyle();
                    } else {
                        updateZoom();
                    }
                });

                // Online, the map waits for tiles to load, with mExpiredRunnable as a 10-second
                // fallback; offline, tiles cannot load, so the map is populated at once.
                if (isNetworkAvailable()) {
                    mHandler.postDelayed(mExpiredRunnable, 10000);
                    mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            cancelMapErrorRunnable();
                            populateMap();
                        }
                    });
                } else {
                    cancelMapErrorRunnable();
                    populateMap();
                }

                // The dialog appears only in trail mode and at most once per fragment, even if the
                // map becomes ready again.
                if (mRouteBundle != null
                        && !mTrailCompletedShown
                        && getArgumentBoolean(SHOW_TRAIL_COMPLETED_EXTRA, false)) {
                    mTrailCompletedShown = true;
                    trailCompleted();
                }
            }
        });

        mToggleMapButton = view.findViewById(R.id.btn_changestyle);

        // With the toolbar enabled, the style switch comes through mapStyleChanged, so this
        // separate button is hidden.
        if (MapToolbarController.Companion.isEnabled()) {
            mToggleMapButton.setVisibility(View.GONE);
        } else {
            applyColorsToView(
                "modules.map.change_map_normal_color",
                "modules.map.change_map_highlighted_color",
                mToggleMapButton
            );
            mToggleMapButton.setTextColor(getColor("modules.map.change_map_text_color", true));
            mToggleMapButton.setText(Theme.getInstance().getString("modules.map.change_map_title"));
            Theme.getInstance().setFont("modules.map.change_map_font", mToggleMapButton);
            mToggleMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMapStyle();
                }
            });
        }

        mCompassButton = view.findViewById(R.id.btn_compass);
        mCompassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateToMyLocation();
            }
        });

        // The list toggle exists only for a trail with the theme's trail_show_list set. Only the
        // buttons visible at this moment are handed to MapListController to hide while the list
        // shows.
        View listToggle = view.findViewById(R.id.lyt_map_list_toggle);
        TrailBundle bundle = getRouteBundle();

        if (bundle == null || !Theme.getInstance().getBoolean("modules.map.trail_show_list")) {
            listToggle.setVisibility(View.GONE);
        } else {
            AppCompatButton btnShowMap = view.findViewById(R.id.btn_show_map);
            AppCompatButton btnShowList = view.findViewById(R.id.btn_show_list);
            RecyclerView placeWaypointList = view.findViewById(R.id.rv_waypoint_place_list);

            List<View> viewsToHide = new ArrayList<>();

            if (mCompassButton.getVisibility() == View.VISIBLE) {
                viewsToHide.add(mCompassButton);
            }

            if (mToggleMapButton.getVisibility() == View.VISIBLE) {
                viewsToHide.add(mToggleMapButton);
            }

            if (mMapToolbarController != null) {
                viewsToHide.add(mMapToolbarController.getContainer());
            }

            mMapListController = new MapListController(
                getContext(),
                placeWaypointList,
                btnShowMap,
                btnShowList,
                viewsToHide,
                bundle,
                this
            );
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or an active one that is not connected, counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A trail takes precedence over a single place; with neither, there is no related section.
     */
    @Override
    public String getRelatedSectionId() {
        TrailBundle bundle = getRouteBundle();
        PageBundle place = getSinglePlace();

        if (bundle != null) {
            return Section.Companion.relatedSection(bundle);
        }

        if (place != null) {
            return place.getSection();
        }

        return null;
    }

    /**
     * When there is no trail-id argument, the field stays null and each call repeats the argument
     * check, which returns null.
     */
    private TrailBundle getRouteBundle() {
        if (mRouteBundle != null) {
            return mRouteBundle;
        }

        mRouteBundle = getWalkingRouteBundle();
        return mRouteBundle;
    }

    /**
     * Second pass, run once: zoomMarkers false creates the markers, trail starts are added only
     * without a trail, places are dimmed when there is a trail, and the camera is moved without
     * animation. The trail is then drawn for real, the style is applied, and the my-location layer
     * is enabled if either location permission is granted.
     */
    private void populateMap() {
        if (mMapPopulated) {
            return;
        }

        mMapPopulated = true;
        updateMarkers(false, mRouteBundle == null, mRouteBundle != null, true, false);

        if (mRouteBundle != null) {
            addRoute(mRouteBundle, false);
        } else if (getArgumentBoolean(ONLY_SHOW_ROUTE_START_PINS_EXTRA, false)
            || (Theme.getInstance().getBoolean("modules.map.map_show_all_trails") && mSinglePlace == null)) {
            addAllRouteTracksToMap();
        }

        updateForSelectedMapStyle();

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Only the camera target changes, so the current zoom is kept; with no known location an error
     * dialog is shown instead.
     */
    private void animateToMyLocation() {
        Location myLocation = getLastLocation();

        if (myLocation == null) {
            showLocateUserError();
            return;
        }

        double latitude = myLocation.getLatitude();
        double longitude = myLocation.getLongitude();
        mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
    }

    private void showLocateUserError() {
        String message = Localiser.INSTANCE.stringForIdentifier("MapCannotLocateYou");

        new AlertDialog.Builder(getContext())
            .setMessage(message)
            .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
            .show();
    }

    /**
     * Cases: a single place shows just that place plus pin-only places; start-pins mode shows no
     * places; a tag filter shows the matching places if places are included, and trail start pins
     * are dropped when trails are excluded; no tag filter shows all places. Hidden places and
     * waypoints empty both lists, and the pin-only flag then adds or strips pin-only places.
     */
    private void configureVisibleMarkers() {
        if (getArgumentBoolean(SHOW_ONLY_ROUTE_EXTRA, false)) {
            mVisiblePlaces = placesForWhenShowingRoute();
        } else {
            PageBundle singlePlace = getSinglePlace();
            boolean addPinOnlyPlaces;

            if (singlePlace != null) {
                mVisiblePlaces = new ArrayList<>();
                mVisiblePlaces.add(mSinglePlace);
                mVisibleRouteStartingPoints = new ArrayList<>();
                addPinOnlyPlaces = true;
            } else {
                boolean routeStartPinsAllowed = true;

                if (mShowOnlyTrailStartPoints) {
                    mVisiblePlaces = new ArrayList<>();
                    addPinOnlyPlaces = false;
                } else if (mMapFilter.getTagIds() != null) {
                    if (mMapFilter.getIncludeTrails()) {
                        addPinOnlyPlaces = mMapFilter.getIncludePlaces();

                        if (addPinOnlyPlaces) {
                            mVisiblePlaces = mMapFilter.matchingPlaces(getContext());
                        } else {
                            mVisiblePlaces = new ArrayList<>();
                        }
                    } else {
                        mVisiblePlaces = mMapFilter.matchingPlaces(getContext());
                        addPinOnlyPlaces = true;
                        routeStartPinsAllowed = false;
                    }
                } else {
                    mVisiblePlaces = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);
                    // All places already include the pin-only ones, so none need to be added
                    // afterwards.
                    addPinOnlyPlaces = false;
                }

                // Start pins come from the filter in start-pins mode, or when allowed by the
                // filter case and the theme's show_route_start_pins; otherwise the list is empty.
                if (mShowOnlyTrailStartPoints
                        || (routeStartPinsAllowed && Theme.getInstance().getBoolean("modules.map.show_route_start_pins"))) {
                    mVisibleRouteStartingPoints = mMapFilter.matchingRoutes(getContext());
                } else {
                    mVisibleRouteStartingPoints = new ArrayList<>();
                }
            }

            if (!mPlacesWaypointsVisible) {
                mVisiblePlaces.clear();
                mVisibleRouteStartingPoints.clear();
                // Pin-only markers are toggled separately from places and waypoints
                addPinOnlyPlaces = true;
            }

            // contains stops a pin-only place that is already visible, such as the single place,
            // from being added twice.
            if (mMarkersVisible && addPinOnlyPlaces) {
                List<PageBundle> places = LanbeTroBundleManager.getBundles(getActivity(), "PageBundles", "place", PageBundle.class);

                for (PageBundle place : places) {
                    if (place.isPinOnly() && !mVisiblePlaces.contains(place)) {
                        mVisiblePlaces.add(place);
                    }
                }
            } else if (!mMarkersVisible) {
                List<PageBundle> placesWithoutPinOnly = new ArrayList<>();

                for (PageBundle place : mVisiblePlaces) {
                    if (!place.isPinOnly()) {
                        placesWithoutPinOnly.add(place);
                    }
                }

                mVisiblePlaces = placesWithoutPinOnly;
            }
        }
        ((BaseActivity) getActivity()).startBeaconFinder();
    }

    /**
     * A DEFAULT_FILTER_EXTRA argument becomes a one-item tag list; without it the tag list is
     * null, which configureVisibleMarkers treats as showing all places.
     */
    private void configureDefaultFilter() {
        List<String> badgeGroups = null;
        String defaultFilterExtra = getArgumentString(DEFAULT_FILTER_EXTRA, null);

        if (defaultFilterExtra != null) {
            badgeGroups = new ArrayList<>();
            badgeGroups.add(defaultFilterExtra);
        }

        mMapFilter = new MapFilter(
            badgeGroups,
            true,
            Theme.getInstance().getBoolean("modules.map.map_show_all_trails")
                || Theme.getInstance().getBoolean("modules.map.show_route_start_pins")
        );
    }

    /**
     * Cycles through the configured types and wraps at the end. With [normal, satellite] and
     * satellite current, the index is 1, which equals size - 1, so it wraps to 0. A current type
     * missing from the list gives -1, which then becomes 0.
     */
    private void toggleMapStyle() {
        if (mCurrentMapType == null) {
            return;
        }

        List<String> availableStyles = getConfiguredMapTypes();
        int nextIndex = availableStyles.indexOf(mCurrentMapType);

        if (nextIndex == availableStyles.size() - 1) {
            nextIndex = 0;
        } else {
            nextIndex++;
        }

        mCurrentMapType = availableStyles.get(nextIndex);

        updateForSelectedMapStyle();
    }

    /**
     * Sets the base map type, shows the matching offline layer, then hides whichever offline
     * layers the chosen type does not use, and finally reapplies zoom limits. Layers are only
     * hidden, never removed, so switching back reuses them.
     */
    private void updateForSelectedMapStyle() {
        List<String> availableStyles = getConfiguredMapTypes();

        if (mCurrentMapType == null) {
            mCurrentMapType = availableStyles.get(0);
        }

        boolean imageOverlayInUse = false;
        // True on this path, so a tile file missing from storage is first copied from the app
        // assets.
        boolean copyTilesFromAssets = true;

        switch (mCurrentMapType) {
            case MAP_TYPE_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case MAP_TYPE_OFFLINE_TILES:
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                addOfflineTiles(copyTilesFromAssets);
                break;
            case MAP_TYPE_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case MAP_TYPE_OFFLINE_TILES_SATELLITE:
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineTiles(copyTilesFromAssets);
                break;
            case MAP_TYPE_OFFLINE_TILES_NORMAL:
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                addOfflineTiles(copyTilesFromAssets);
                break;
            case MAP_TYPE_OFFLINE_OVERLAY:
                imageOverlayInUse = true;
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineOverlay();
                break;
            case MAP_TYPE_OFFLINE_IMAGES_NORMAL:
                imageOverlayInUse = true;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                addOfflineImages();
                break;
            case MAP_TYPE_OFFLINE_IMAGES_SATELLITE:
                imageOverlayInUse = true;
                mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                addOfflineImages();
                break;
        }

        if (!imageOverlayInUse) {
            removeOfflineOverlay();
        }

        // Matches offline_tiles and both of its _normal and _satellite variants, so the tile
        // overlay stays visible for all three.
        if (!mCurrentMapType.startsWith(MAP_TYPE_OFFLINE_TILES)) {
            removeOfflineTiles();
        }

        updateZoom();
    }

    /**
     * Switches only the plain offline_tiles style between offline tiles and the online street map
     * by zoom. It needs online limits, an offline maximum and a built tile overlay. With an
     * offline maximum of 16, reaching 15.995 or more swaps to online, and going back below 15.99
     * restores the tiles.
     */
    private void updateZoom() {
        if (zoomMin == null || zoomMax == null || zoomOfflineMax == null) {
            return;
        }

        if (mMap == null || mOfflineTileOverlay == null) {
            return;
        }

        float currentZoom = mMap.getCameraPosition().zoom;

        if (mCurrentMapType.equals(MAP_TYPE_OFFLINE_TILES)) {
            // The 0.01 tolerance treats a zoom that is a hair under the maximum as reaching it;
            // the map-type check keeps this from running again once the switch is made.
            if ((Math.abs(currentZoom - zoomOfflineMax) <= 0.01 || currentZoom > zoomOfflineMax) && mMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                removeOfflineTiles();
                setZoom(zoomMin, zoomMax);
                Context context = getContext();

                if (context != null) {
                    Toast.makeText(context, Localiser.INSTANCE.stringForIdentifier("MapOfflineNotAvailable"), Toast.LENGTH_SHORT).show();
                }
            } else if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL && currentZoom < zoomOfflineMax - 0.01) {
                // Zooming back below zoomOfflineMax while on the online fallback restores
                // the tiles and the offline limits. The overlay is known to exist here, so
                // addOfflineTiles(false) only makes it visible again.
                mMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                setZoom(zoomOfflineMin, zoomOfflineMax);
                addOfflineTiles(false);
            }
        } else {
            // Other styles, including the offline_tiles variants, always use the online zoom
            // limits.
            setZoom(zoomMin, zoomMax);
        }
    }

    /**
     * Limits are set only as a pair, so a half-configured theme leaves the map's limits unchanged.
     */
    private void setZoom(Float min, Float max) {
        if (min != null && max != null && mMap != null) {
            mMap.setMinZoomPreference(min);
            mMap.setMaxZoomPreference(max);
        }
    }

    /**
     * Reuses the existing overlay when there is one. Otherwise it reads the tile file named by the
     * theme from app storage. When the file is missing and copyOnFail is true, the asset is copied
     * in the background and this method runs again with false, so a failed copy ends in an error
     * dialog rather than another copy.
     */
    private void addOfflineTiles(boolean copyOnFail) {
        if (mOfflineTileOverlay != null) {
            mOfflineTileOverlay.setVisible(true);
            return;
        }

        String offlineTilesFilename = Theme.getInstance().getString("modules.map.offline_tiles");
        File filesDir = StorageManager.INSTANCE.getDir(getContext());
        File file = new File(filesDir, offlineTilesFilename);

        if (!file.exists()) {
            if (copyOnFail) {
                CopyOfflineTilesTask task = new CopyOfflineTilesTask(offlineTilesFilename);
                task.execute(file);
            } else {
                new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("offline_map_preparation_error"))
                    .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
                    .show();
            }
        } else {
            TileOverlayOptions options = new TileOverlayOptions();
            MapBoxOfflineTileProvider tileProvider = new MapBoxOfflineTileProvider(getContext(), file);
            CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
            options.tileProvider(canvasTileProvider);
            mOfflineTileOverlay = mMap.addTileOverlay(options);
            // The new provider replaces any earlier one, and the earlier one is closed so that
            // only one stays open.
            if (mOfflineTileProvider != null) mOfflineTileProvider.close();
            mOfflineTileProvider = tileProvider;

            if (Theme.getInstance().getBoolean("modules.map.map_key")) {
                showMapKeyFirstTimeIfNeeded();
            }
        }
    }

    private void removeOfflineTiles() {
        if (mOfflineTileOverlay != null) {
            mOfflineTileOverlay.setVisible(false);
        }
    }

    /**
     * Builds one ground overlay from a drawable scaled to the theme's south-west and north-east
     * corners, each given as [latitude, longitude]; later calls only show the first stored overlay
     * again.
     */
    private void addOfflineOverlay() {
        if (mOfflineImageOverlays != null) {
            mOfflineImageOverlays.get(0).setVisible(true);
            return;
        }

        String overlayImageName = Theme.getInstance().getString("modules.map.offline_overlay_image");
        int resId =
            Theme.getInstance().getDrawableResourceFromFilename(getContext(), overlayImageName);
        List<Double> southWestCoords = Theme.getInstance().getList("modules.map.offline_overlay_southwest", Double.class);
        LatLng southWest = new LatLng(southWestCoords.get(0), southWestCoords.get(1));
        List<Double> northEastCoords = Theme.getInstance().getList("modules.map.offline_overlay_northeast", Double.class);
        LatLng northEast = new LatLng(northEastCoords.get(0), northEastCoords.get(1));
        LatLngBounds bounds = new LatLngBounds(southWest, northEast);
        GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
            .image(BitmapDescriptorFactory.fromResource(resId))
            .positionFromBounds(bounds);
        mOfflineImageOverlays = new ArrayList<>();
        mOfflineImageOverlays.add(mMap.addGroundOverlay(overlayOptions));
    }

    /**
     * File names are built as stem plus extension, so a stem "area1" with extension "png" gives
     * "area1.png". The list is created before the background load, so repeat calls only change the
     * visibility of overlays that have already arrived.
     */
    private void addOfflineImages() {
        if (getContext() == null) {
            return;
        }

        if (mOfflineImageOverlays == null) {
            List<String> filenames = new ArrayList<>();
            String extension = Theme.getInstance().getString("modules.map.offline_images_extension");

            for (String fileStem : Theme.getInstance().getList("modules.map.offline_images", String.class)) {
                filenames.add(String.format("%s.%s", fileStem, extension));
            }

            mOfflineImageOverlays = new ArrayList<>();

            if (!filenames.isEmpty()) {
                new AddGroundOverlay(filenames, mMap, mOfflineImageOverlays).execute();
            }
        } else {
            for (GroundOverlay overlay : mOfflineImageOverlays) {
                overlay.setVisible(true);
            }
        }
    }

    private void removeOfflineOverlay() {
        if (mOfflineImageOverlays != null) {
            for (GroundOverlay overlay : mOfflineImageOverlays) {
                overlay.setVisible(false);
            }
        }
    }

    /**
     * When the theme has no map_types, normal and satellite are used, so the first style is always
     * the first entry.
     */
    private List<String> getConfiguredMapTypes() {
        Object mapTypeData = Theme.getInstance().getData("modules.map.map_types", false);
        List<String> mapTypes;

        if (mapTypeData == null) {
            mapTypes = new ArrayList<>();
            mapTypes.add(MAP_TYPE_NORMAL);
            mapTypes.add(MAP_TYPE_SATELLITE);
        } else {
            mapTypes = Theme.getInstance().getList("modules.map.map_types", String.class);
        }

        return mapTypes;
    }

    /**
     * Filter categories are bundle tags when the updater is enabled and badge group names
     * otherwise. Applying a new filter recomputes the visible lists and clears the whole map,
     * including every overlay.
     */
    private AlertDialog createCategoryChooser() {
        FilterDialogBuilder builder = new FilterDialogBuilder();
        List<String> categories;

        if (Theme.getInstance().getBoolean("modules.updater.enabled")) {
            Bundles bundles = new Bundles(getContext());
            categories = bundles.tags();
        } else {
            categories = getBadgeGroupNames();
        }

        return builder.build(
            getActivity(),
            mMapFilter,
            categories,
            (Theme.getInstance().getBoolean("modules.map.map_show_all_trails")
                || Theme.getInstance().getBoolean("modules.map.show_route_start_pins")),
            new Function1<MapFilter, Unit>() {
                @Override
                public Unit invoke(MapFilter newFilter) {
                    mMapFilter = newFilter;
                    configureVisibleMarkers();
                    mMap.clear();
                    // mMap.clear removed the overlays, so their references are dropped here, and
                    // updateForSelectedMapStyle builds them again.
                    mOfflineImageOverlays = null;
                    mOfflineTileOverlay = null;
                    mRouteStartMarkers.clear();
                    mPlaceMarkers.clear();
                    updateForSelectedMapStyle();
                    // Places and trail starts are redrawn and the camera is refitted to the new
                    // filter; the tracks are added again below.
                    updateMarkers(false, true, mRouteBundle != null, true, false);

                    if ((Theme.getInstance().getBoolean("modules.map.map_show_all_trails") || mShowOnlyTrailStartPoints)
                        && mSinglePlace == null) {
                        addAllRouteTracksToMap();
                    }

                    return null;
                }
            }
        );
    }

    /**
     * Picks one framing: a lone visible place zooms to its pin, a trail fits its bounding box,
     * trail starts are redrawn and fitted, and several places are fitted without redrawing.
     * Rotation updates start only on the true first view, because mFirstView is cleared at the
     * end.
     */
    private void moveCameraOnFirstView(Boolean animate) {
        CameraUpdate cu = null;

        if (mVisiblePlaces != null && mVisiblePlaces.size() == 1) {
            cu = cameraUpdateForSinglePlace();
        } else if (mRouteBundle != null) {
            double[] box = new double[4];
            // The box is filled as south-west latitude and longitude followed by north-east
            // latitude and longitude, which matches the LatLng pairs built from it.
            mRouteBundle.getBoundingBoxForRoute(box);

            LatLngBounds bounds = new LatLngBounds(
                new LatLng(box[0], box[1]),
                new LatLng(box[2], box[3])
            );
            cu = CameraUpdateFactory.newLatLngBounds(bounds, calculateLatLngBoundsPadding());
        } else if (mVisibleRouteStartingPoints != null && mVisibleRouteStartingPoints.size() > 0) {
            updateMarkers(false, true, false, true, false);
        } else if (mVisiblePlaces != null && mVisiblePlaces.size() > 1) {
            updateMarkers(true, false, false, true, animate);
        }

        if (cu != null) {
            if (animate) {
                mMap.animateCamera(cu);
            } else {
                mMap.moveCamera(cu);
            }
        }

        if (mFirstView && !mShowOnlyTrailStartPoints) {
            rotationHelper.startUpdating();
        }

        mFirstView = false;
    }

    /**
     * Returns padding in pixels for bounds fitting. A theme value of 10 at density 3 gives 30.
     * Without that value, the padding comes from the waypoint pin size: a 60 by 90 pixel pin at
     * density 3 gives max(60, 90) = 90. With no pin drawable, 20 is used.
     */
    private int calculateLatLngBoundsPadding() {
        float density =
            getContext().getResources().getDisplayMetrics().scaledDensity;

        if (Theme.getInstance().has("modules.map.fixed_zoom_padding")) {
            return (int) (Theme.getInstance().getInt("modules.map.fixed_zoom_padding") * density);
        }

        int resId = Theme.getInstance()
                .getDrawableResourceFromFilename(
                        getActivity(),
                        Theme.getInstance().getString("modules.map.map_pin_waypoint")
                );

        if (resId == 0) {
            return 20;
        }

        Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), resId);
        // Three pin sizes of padding, measured in density-independent units
        int padding =
            (int) Math.max(bm.getWidth() / density * 3.0f, bm.getHeight() / density * 3.0f);
        Log.d("Using padding " + padding);
        return padding;
    }

    /**
     * Zooms to the first place marker, or else to the first trail-start marker, at the theme's
     * default pin zoom. It returns null before any markers exist, and callers then leave the
     * camera alone.
     */
    private CameraUpdate cameraUpdateForSinglePlace() {
        LatLng place;

        if (mPlaceMarkers == null) {
            return null;
        } else if (mPlaceMarkers.size() > 0) {
            place = mPlaceMarkers.get(0).getPosition();
        } else if (mRouteStartMarkers.size() > 0) {
            place = mRouteStartMarkers.get(0).getPosition();
        } else {
            return null;
        }

        return CameraUpdateFactory.newLatLngZoom(
            place,
            Theme.getInstance().getFloat("modules.map.zoom_pin_default")
        );
    }

    /**
     * Returns null without a trail-id argument; when the id is present but the bundle is missing,
     * the failure is logged and null is returned.
     */
    protected TrailBundle getWalkingRouteBundle() {
        String walkingRouteBundleId = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null);

        if (walkingRouteBundleId == null) {
            return null;
        }

        TrailBundle trailBundle = LanbeTroBundleManager.getBundle(
            getActivity(),
            walkingRouteBundleId,
            "Trails",
            null,
            TrailBundle.class
        );

        if (trailBundle == null) {
            Log.e(OnlineMapFragment.class.getName(), "Walking route bundle cannot be loaded: "
                    + walkingRouteBundleId);
        }

        return trailBundle;
    }

    /**
     * Draws a track for every trail passing the filter, or for every trail when there is no filter
     * or the theme disables trail filtering. Trails tagged "_hidden" are skipped. A colour set on
     * the trail wins over the section's theme colour.
     */
    private void addAllRouteTracksToMap() {
        Context context = getContext();

        if (context == null) {
            return;
        }

        boolean disableFilter =
                Theme.getInstance().getBoolean("modules.map.map_disable_filter_trails");

        List<TrailBundle> bundles;

        if (mMapFilter == null || disableFilter) {
            bundles =
                    LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle.class);
        } else {
            bundles = mMapFilter.matchingRoutes(context);
        }

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        for (TrailBundle bundle : bundles) {
            if (Arrays.asList(bundle.getBadgeGroups()).contains("_hidden")) {
                continue;
            }

            String sectionId = Section.Companion.relatedSection(bundle);
            int color;

            if (bundle.getPrimaryColor() == null) {
                color = Theme.getInstance().getColor(
                    sectionId,
                    "modules.map.trail_color"
                );
            } else {
                color = Color.parseColor(bundle.getPrimaryColor());
            }

            addTrack(bundle.getTrackPoints(), bounds, false, color);
        }
    }

    /**
     * With checkInternetConnectivity true, it only frames the camera on the track and waypoints
     * with no padding. With false, it draws them, frames the camera with pin padding, sets the
     * title, opens any requested waypoint and logs the view.
     */
    private void addRoute(TrailBundle bundle, boolean checkInternetConnectivity) {
        LatLngBounds.Builder llBuilder = new LatLngBounds.Builder();

        int color;

        if (bundle.getPrimaryColor() == null) {
            color = getColor("modules.map.trail_color", true);
        } else {
            color = Color.parseColor(bundle.getPrimaryColor());
        }

        boolean trackSuccess = addTrack(bundle.getTrackPoints(), llBuilder, checkInternetConnectivity, color);
        boolean waypointSuccess = addWayPoints(bundle.getWayPoints(), llBuilder, checkInternetConnectivity);

        // LatLngBounds.Builder.build needs at least one included point, so framing is skipped when
        // neither the track nor the waypoints added any.
        if (!trackSuccess && !waypointSuccess) {
            return;
        }

        LatLngBounds lb = llBuilder.build();
        View rootView = mMapView.getView();
        int rootWidth = rootView.getWidth();
        int rootHeight = rootView.getHeight();

        if (rootWidth == 0 || rootHeight == 0) {
            // The map view has not been laid out yet
            rootWidth = 480;
            rootHeight = 480;
        }

        Log.d(OnlineMapFragment.class.getName(), "width " + rootWidth + ", height " + rootHeight);

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
            lb,
            rootWidth,
            rootHeight,
            checkInternetConnectivity ? 0 : calculateLatLngBoundsPadding()
        );
        mMap.moveCamera(cu);

        String title;

        if (Theme.getInstance().has("modules.trails.trail_title")) {
            // The theme's title template has its "{name}" placeholder replaced with the trail
            // title.
            title = Theme.getInstance()
                    .getString("modules.trails.trail_title").replace("{name}", bundle.getTitle());
        } else {
            title = Localiser.INSTANCE.stringForIdentifier("TrailTitle");
        }

        setTitle(title);

        if (!checkInternetConnectivity) {
            int waypointIndex = getArgumentInt(SHOW_WAYPOINT_EXTRA, -1);

            if (waypointIndex != -1) {
                showWayPointInformation(
                    bundle.getWaypointTitle(waypointIndex),
                    bundle.getWaypointDescription(waypointIndex),
                    waypointIndex
                );
            }

            AnalyticsManager.INSTANCE.event(
                new AnalyticsEvent(
                    "TrailViewed",
                    bundle.getBundleId(),
                    null
                )
            );
        }
    }

    private boolean addTrack(List<Waypoint> trackPoints, LatLngBounds.Builder llBuilder, boolean checkInternetConnectivity, int color) {
        if (trackPoints == null || trackPoints.size() == 0) {
            Log.d(OnlineMapFragment.class.getName(), "No track points");
            return false;
        }

        PolylineOptions options = new PolylineOptions();
        options.zIndex(Z_INDEX_TRACK);

        for (Waypoint point : trackPoints) {
            LatLng position = new LatLng(point.getLatitude(), point.getLongitude());

            if (!checkInternetConnectivity) {
                options.add(position);
            }

            llBuilder.include(position);
        }

        if (!checkInternetConnectivity) {
            options
                .width(Theme.getInstance().getInt("modules.map.trail_width") * 2)
                .color(color)
                .geodesic(true);
            mMap.addPolyline(options);
        }

        return true;
    }

    /**
     * Returns false, and adds nothing, when waypoints are missing or hidden. Points with missing
     * coordinates are skipped. Markers are created only on the drawing pass, and each new marker
     * list replaces the previous one.
     */
    private boolean addWayPoints(List<Waypoint> waypoints, LatLngBounds.Builder llBuilder, boolean checkInternetConnectivity) {
        if (waypoints == null
            || waypoints.size() == 0
            || Theme.getInstance().getBoolean("modules.map.hide_waypoints")
                || !mPlacesWaypointsVisible) {
            Log.e(OnlineMapFragment.class.getName(), "No waypoints");
            return false;
        }

        List<Double> waypointAnchor = null;

        if (Theme.getInstance().has("modules.map.waypoint_pin_anchor")) {
            waypointAnchor = Theme.getInstance().getList("modules.map.waypoint_pin_anchor", Double.class);
        }

        List<Double> placeAnchor = null;

        if (Theme.getInstance().has("modules.map.place_pin_anchor")) {
            placeAnchor = Theme.getInstance().getList("modules.map.place_pin_anchor", Double.class);
        }

        mWaypointMarkers = new ArrayList<>();
        boolean usePlacePins = Theme.getInstance().getBoolean("modules.map.map_pin_waypoint_use_pin");
        int currentWayPointIndex = 0;

        for (Waypoint point : waypoints) {
            Double latitude = point.getLatitude();
            Double longitude = point.getLongitude();

            if (latitude == null || longitude == null) {
                continue;
            }

            LatLng waypointPosition = new LatLng(latitude, longitude);
            llBuilder.include(waypointPosition);

            if (!checkInternetConnectivity) {
                MarkerOptions waypointOptions = new MarkerOptions()
                    .position(waypointPosition)
                    .zIndex(Z_INDEX_WAYPOINTS);

                // With the theme's use-pin option, a waypoint linked to a place takes that place's
                // media-library pin at the theme scale (default 3), or else its resource pin. It
                // falls back to the numbered waypoint pin when no resource is found.
                if (usePlacePins && mRouteBundle.getPlaceIdForWaypoint(currentWayPointIndex) != null) {
                    // Waypoints linked to a place show that place's pin; the others keep the
                    // numbered waypoint pin below.
                    String placeId = mRouteBundle.getPlaceIdForWaypoint(currentWayPointIndex);
                    PageBundle place = LanbeTroBundleManager.getBundle(
                        getContext(),
                        placeId,
                        "PageBundles",
                        "place",
                        PageBundle.class
                    );
                    String mediaLibraryPinName = place.getMediaLibraryPin();

                    if (mediaLibraryPinName != null) {
                        int scale = 3;
                        if (Theme.getInstance().has("modules.map.map_pin_scale")) {
                            scale = Theme.getInstance().getInt("modules.map.map_pin_scale");
                        }
                        BitmapDescriptor descriptor = MediaLibrary.INSTANCE.bitmapDescriptorWithName(mediaLibraryPinName, true, scale);
                        waypointOptions.icon(descriptor);
                    } else {
                        int pinResId = drawableResourceIdForPlace(null, place);

                        if (pinResId == 0) {
                            waypointOptions.icon(iconForWaypointMarker(currentWayPointIndex));
                        } else {
                            waypointOptions.icon(BitmapDescriptorFactory.fromResource(pinResId));
                        }

                        if (placeAnchor != null) {
                            waypointOptions.anchor(
                                (float) (double) placeAnchor.get(0),
                                (float) (double) placeAnchor.get(1)
                            );
                        }
                    }
                } else {
                    waypointOptions.icon(iconForWaypointMarker(currentWayPointIndex));

                    if (waypointAnchor != null) {
                        waypointOptions.anchor(
                            (float) (double) waypointAnchor.get(0),
                            (float) (double) waypointAnchor.get(1)
                        );
                    }
                }

                // The index is bumped here, after the icon is built, so the icon uses the
                // zero-based index and the title the one-based number: the first waypoint has icon
                // index 0 and title number 1.
                String title = String.format(Localiser.INSTANCE.stringForIdentifier("MapWaypoint"), ++currentWayPointIndex);
                waypointOptions.title(title);
                mWaypointMarkers.add(mMap.addMarker(waypointOptions));
            }
        }

        return true;
    }

    /**
     * Chooses the completed pin for a completed waypoint, or the no-place pin for a waypoint
     * without a place when the theme has one. Otherwise it uses the trail's media-library pin,
     * then the standard waypoint pin. The number, one-based in UK digits, is drawn on top into an
     * ARGB bitmap at the drawable's own size. It returns null without an activity.
     */
    BitmapDescriptor iconForWaypointMarker(int waypointIndex) {
        FragmentActivity activity = getActivity();

        int waypointDrawableResourceId = 0;

        if (activity == null) {
            return null;
        }

        int fontColor = getColor("modules.map.waypoint_font_color", true);
        boolean waypointNumberHidden = mDisableWaypointNumber;

        if (mTrailCompletionManager.isWaypointCompleted(waypointIndex, mRouteBundle.getBundleId())) {
            waypointDrawableResourceId = Theme.getInstance()
                    .getDrawableResourceFromFilename(
                            activity,
                            Theme.getInstance().getString(
                                    "modules.map.map_pin_waypointcompleted"
                            )
                    );
            // Completed waypoints can hide their number through a theme flag of their own, in
            // addition to the global one.
            waypointNumberHidden = mDisableWaypointNumber
                    || Theme.getInstance().getBoolean("modules.map.waypoint_disable_number_if_completed");

            if (Theme.getInstance().has("modules.map.waypoint_completed_number_color")) {
                fontColor = Theme.getInstance().getColor("modules.map.waypoint_completed_number_color");
            }
        } else if (!mTrailCompletionManager.isWaypointConnectedToPlace(waypointIndex, mRouteBundle.getBundleId()) &&
                Theme.getInstance().has("modules.map.map_pin_waypointnoplace")) {
            waypointDrawableResourceId = Theme.getInstance()
                    .getDrawableResourceFromFilename(
                            activity,
                            Theme.getInstance().getString("modules.map.map_pin_waypointnoplace")
                    );
        }

        Bitmap mediaLibraryPin = null;

        if (waypointDrawableResourceId == 0) {
            if (mRouteBundle.getMediaLibraryWaypointPinName() != null) {
                int scale = 3;
                if (Theme.getInstance().has("modules.map.map_pin_scale")) {
                    scale = Theme.getInstance().getInt("modules.map.map_pin_scale");
                }
                mediaLibraryPin = MediaLibrary.INSTANCE.bitmapWithName(mRouteBundle.getMediaLibraryWaypointPinName(), true, scale);
            }

            if (mediaLibraryPin == null) {
                waypointDrawableResourceId = Theme.getInstance()
                    .getDrawableResourceFromFilename(
                            getActivity(),
                            Theme.getInstance().getString("modules.map.map_pin_waypoint")
                    );
            }
        }

        String numberToShow = "";

        if (!waypointNumberHidden) {
            numberToShow = String.format(Locale.UK, "%d", waypointIndex + 1);
        }

        final MapPinDrawable draw;

        if (mediaLibraryPin == null) {
            draw = new MapPinDrawable(
                    getActivity(),
                    waypointDrawableResourceId,
                    numberToShow,
                    false,
                    fontColor
            );
        } else {
            draw = new MapPinDrawable(
                getActivity(),
                mediaLibraryPin,
                numberToShow,
                false,
                fontColor
            );
        }

        Bitmap bm = Bitmap.createBitmap(draw.getIntrinsicWidth(), draw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        draw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        draw.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * zoomMarkers true keeps existing markers and only gathers bounds, while false removes and
     * recreates place and trail-start markers. hasRoute dims place pins, initialView allows a
     * camera move, and updateMap chooses animation over a jump. Only markers that count toward the
     * bounds are tallied, so zero skips the camera move.
     */
    private void updateMarkers(
        boolean zoomMarkers,
        boolean addRouteMarkers,
        boolean hasRoute,
        boolean initialView,
        boolean updateMap
    ) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        int  totalMarkers = 0;

        if (mPlaceMarkers == null) {
            mPlaceMarkers = new ArrayList<>();
        }

        if (mRouteStartMarkers == null) {
            mRouteStartMarkers = new ArrayList<>();
        }

        if (!zoomMarkers) {
            for (Marker marker : mPlaceMarkers) {
                marker.remove();
            }

            for (Marker marker : mRouteStartMarkers) {
                marker.remove();
            }

            mPlaceMarkers.clear();
            mRouteStartMarkers.clear();
        }

        if (mVisiblePlaces != null) {
            for (PageBundle place : mVisiblePlaces) {
                if (addPageBundleToMap(place, bounds, zoomMarkers, hasRoute)) {
                    totalMarkers += 1;
                }
            }

            updateUsingSavedCurrentBeaconPlace();
        }

        if (addRouteMarkers && mVisibleRouteStartingPoints != null) {
            for (TrailBundle route : mVisibleRouteStartingPoints) {
                // Trail starts with no location or no pin name never get a marker.
                if (!route.isLocationAvailable() || route.getPin() == null) {
                    continue;
                }

                if (addRouteStartToMap(route, bounds, zoomMarkers)) {
                    totalMarkers += 1;
                }
            }
        }

        if (totalMarkers == 0 || !initialView) {
            return;
        }

        LatLngBounds llBounds = bounds.build();

        View rootView = mMapView.getView();
        int rootWidth = rootView.getWidth();
        int rootHeight = rootView.getHeight();

        if (rootWidth == 0 || rootHeight == 0) {
            rootWidth = 480;
            rootHeight = 480;
        }

        CameraUpdate cu;

        // When exactly one marker was drawn, the camera zooms to it instead of fitting bounds; on
        // a bounds-only pass both lists can be empty, and then no move is made.
        if (mPlaceMarkers.size() + mRouteStartMarkers.size() == 1) {
            cu = cameraUpdateForSinglePlace();
        } else {
            cu = CameraUpdateFactory.newLatLngBounds(
                llBounds,
                rootWidth,
                rootHeight,
                !zoomMarkers ? calculateLatLngBoundsPadding() : 0
            );
        }

        if (cu != null) {
            if (updateMap) {
                mMap.animateCamera(cu);
            } else {
                mMap.moveCamera(cu);
            }
        }
    }

    /**
     * A trail without badge groups is related to every place; otherwise the place must share at
     * least one badge group with the trail, so a place without groups is never related.
     */
    private boolean isPlaceRelatedToCurrentTrail(PageBundle place) {
        if (mRouteBundle.getBadgeGroups() == null) {
            return true;
        }

        if (place.getBadgeGroups() == null) {
            return false;
        }

        for (String placeBadgeGroup : place.getBadgeGroups()) {
            for (String trailBadgeGroup : mRouteBundle.getBadgeGroups()) {
                if (trailBadgeGroup.equals(placeBadgeGroup)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns whether the place counted toward the camera bounds, not whether a marker was drawn.
     * Places linked to trail waypoints are left out because the waypoint pin stands for them, and
     * the related-places option can drop unrelated places.
     */
    private boolean addPageBundleToMap(
            PageBundle visiblePlace,
            LatLngBounds.Builder bounds,
            boolean zoomMapToMarker,
            boolean hasRoute
    ) {
        if (mRouteBundle != null) {
            List<String> placeIds =
                    Arrays.asList(mRouteBundle.getPlaceIdsWithLinkedWaypoints());

            if (placeIds.contains(visiblePlace.getBundleId())) {
                return false;
            }
        }

        if (mRouteBundle != null && mShowOnlyRelatedPlacesForTrails
                && !isPlaceRelatedToCurrentTrail(visiblePlace)) {
            return false;
        }

        LatLng placePosition =
                new LatLng(visiblePlace.getLatitude(), visiblePlace.getLongitude());
        boolean markerAdded = false;

        // Pin-only places, places left out of the default map and places tagged
        // "_excludefrombounds" still get markers but do not affect the camera bounds.
        if (visiblePlace.isIncludeInDefaultMap() && !visiblePlace.isPinOnly()
                && (visiblePlace.getBadgeGroups() == null || !Arrays.asList(visiblePlace.getBadgeGroups()).contains("_excludefrombounds"))) {
            bounds.include(placePosition);
            markerAdded = true;
        }

        if (!zoomMapToMarker) {
            BitmapDescriptor descriptor = null;
            if (getActivity() != null) {
                int scale = 3;
                if (Theme.getInstance().has("modules.map.map_pin_scale")) {
                    scale = Theme.getInstance().getInt("modules.map.map_pin_scale");
                }
                // Pin lookup order: the media-library pin at the theme scale (default 3), then the
                // pin name at scale 1, and finally a drawable resource.
                descriptor = MediaLibrary.INSTANCE.bitmapDescriptorWithName(visiblePlace.getMediaLibraryPin(), true, scale);

                if (descriptor == null) {
                    descriptor = MediaLibrary.INSTANCE.bitmapDescriptorWithName(visiblePlace.getPinName(), true, 1);
                }
            }

            if (descriptor == null) {
                int pinResId = drawableResourceIdForPlace(null, visiblePlace);
                descriptor = BitmapDescriptorFactory.fromResource(pinResId);
            }

            MarkerOptions options = new MarkerOptions()
                .position(placePosition)
                .zIndex(Z_INDEX_PLACES)
                .snippet(visiblePlace.getBundleId())
                .title(visiblePlace.getTitle())
                .icon(descriptor);

            if (Theme.getInstance().has("modules.map.place_pin_anchor")) {
                List<Double> anchor = Theme.getInstance().getList("modules.map.place_pin_anchor", Double.class);
                options.anchor(
                    (float) (double) anchor.get(0),
                    (float) (double) anchor.get(1)
                );
            }

            if (hasRoute) {
                float pinOpacity = (float) Theme.getInstance().getDouble("modules.trails.pin_opacity");

                // A theme opacity of 0 is treated as unset and becomes 0.5, so place pins are
                // never invisible on a trail.
                if (pinOpacity == 0) {
                    pinOpacity = 0.5f;
                }

                options.alpha(pinOpacity);
            }

            mPlaceMarkers.add(mMap.addMarker(options));
        }

        return markerAdded;
    }

    /**
     * Tries the beacon pin when this place is the beacon place, which also records it as current,
     * then the place's pin name, then the pin mapped to its first badge group, then the default
     * pin. It returns 0 if all of these fail.
     */
    private int drawableResourceIdForPlace(String beaconPlaceId, PageBundle place) {
        if (place == null) {
            return 0;
        }

        int pinResId = 0;

        if (beaconPlaceId != null && beaconPlaceId.equals(place.getBundleId())) {
            pinResId =
                    Theme.getInstance().getDrawableResource(getContext(), "modules.map.map_pin_beacon");
            mCurrentBeaconPlaceId = beaconPlaceId;
        }

        // Pin names are lower-cased because Android resource file names are lower case.
        if (pinResId == 0 && place.getPinName() != null) {
            pinResId = Theme.getInstance().getDrawableResourceFromFilename(
                getContext(),
                place.getPinName().toLowerCase(Locale.ROOT)
            );
        }

        if (pinResId == 0 && place.getBadgeGroups() != null && place.getBadgeGroups().length > 0) {
            String groupName = place.getBadgeGroups()[0].toLowerCase(Locale.ROOT);
            String pinName = Theme.getInstance().getValueForKey("modules.map.map_pins", groupName);

            if (pinName != null) {
                pinResId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), pinName);
            }
        }

        if (pinResId == 0) {
            String defaultPin = Theme.getInstance().getString("modules.map.map_pin_default");

            if (defaultPin != null) {
                pinResId = Theme.getInstance().getDrawableResourceFromFilename(getContext(), defaultPin);
            }
        }

        return pinResId;
    }

    // Add pin to represent the start of a walking route.
    private boolean addRouteStartToMap(
            TrailBundle route,
            LatLngBounds.Builder bounds,
            boolean zoomMapToMarker
    ) {
        Context context = getContext();

        if (context == null) {
            return false;
        }

        LatLng routeStartPosition = new LatLng(route.getLatitude(), route.getLongitude());
        boolean markerAdded = false;

        // The start is included in the camera bounds when the trail is in the default map, unless
        // the theme explicitly sets route_start_in_default_bounds to false.
        if (route.isIncludeInDefaultMap()
                && (!Theme.getInstance().has("modules.map.route_start_in_default_bounds")
                || Theme.getInstance().getBoolean("modules.map.route_start_in_default_bounds"))) {
            bounds.include(routeStartPosition);
            markerAdded = true;
        }

        if (zoomMapToMarker) {
            return markerAdded;
        }

        BitmapDescriptor descriptor = null;

        if (getActivity() != null) {
            int scale = 3;
            if (Theme.getInstance().has("modules.map.map_pin_scale")) {
                scale = Theme.getInstance().getInt("modules.map.map_pin_scale");
            }
            descriptor = MediaLibrary.INSTANCE.bitmapDescriptorWithName(route.getMediaLibraryTrailStartPinName(), true, scale);
        }

        // When the media-library pin fails, the trail's own pin file is tried, then the theme's
        // route-start pin, then the default pin. With none found, no marker is drawn, though the
        // start may still have counted toward the bounds.
        if (descriptor == null) {
            int pinResId = Theme.getInstance().getDrawableResourceFromFilename(context, route.getPin());
            if (pinResId != 0) {
                descriptor = BitmapDescriptorFactory.fromResource(pinResId);
            }
        }

        if (descriptor == null) {
            int pinResId;

            if (Theme.getInstance().has("modules.map.map_pin_route_start")) {
                pinResId = Theme.getInstance()
                    .getDrawableResource(context, "modules.map.map_pin_route_start");
            } else {
                pinResId = Theme.getInstance()
                    .getDrawableResource(context, "modules.map.map_pin_default");
            }

            if (pinResId != 0) {
                descriptor = BitmapDescriptorFactory.fromResource(pinResId);
            }
        }

        if (descriptor == null) {
            Log.e("Could not get resource drawable for route start");
            return markerAdded;
        }

        MarkerOptions options = new MarkerOptions()
            .position(routeStartPosition)
            .zIndex(Z_INDEX_ROUTE_START)
            .snippet(route.getBundleId())
            .title(route.getTitle())
            .icon(descriptor);

        mRouteStartMarkers.add(mMap.addMarker(options));
        return markerAdded;
    }

    /**
     * Builds the callout subtitle. For example, three check-ins with yes/no visits off give the
     * "MapMultipleVisits" text formatted with 3. When check-ins are allowed, the distance is put
     * in front if known; otherwise only the distance is shown.
     */
    private String updateDistance(PageBundle place) {
        int numCheckIns = mCheckInManager.numberOfCheckIns(place);
        String checkedInMessage;

        if (Theme.getInstance().getBoolean("modules.map.visits_yes_or_no")) {
            if (mCheckInManager.numberOfCheckIns(place) > 0) {
                checkedInMessage = Localiser.INSTANCE.stringForIdentifier("MapVisited");
            } else {
                checkedInMessage = Localiser.INSTANCE.stringForIdentifier("MapNotVisited");
            }
        } else if (numCheckIns == 1) {
            checkedInMessage = Localiser.INSTANCE.stringForIdentifier("MapOneVisit");
        } else {
            checkedInMessage = String.format(Localiser.INSTANCE.stringForIdentifier("MapMultipleVisits"), numCheckIns);
        }

        if (Theme.getInstance().getBoolean("modules.page.allow_check_in")) {
            if (!(place.getDistance(getLastLocation()) < 0)) {
                checkedInMessage = String.format(
                    Localiser.INSTANCE.stringForIdentifier("MapDistanceWithVisits"),
                    place.getDistanceString(getActivity(), getLastLocation()),
                    checkedInMessage
                );
            }
        } else {
            checkedInMessage = place.getDistanceString(getActivity(), getLastLocation());
        }

        return checkedInMessage;
    }

    /**
     * Tapping the callout opens the trail info screen when the theme enables it, or else a new map
     * in trail mode, in which case the callout is dismissed first.
     */
    private void showRouteInformation(final TrailBundle bundle) {
        showCallout(
            bundle.getTitle(),
            bundle.getDistance(),
            bundle.getBadgePath().getAbsolutePath(),
            new CalloutClickListener() {
                @Override
                public void calloutClicked(AlertDialog dialog) {
                    Intent intent;

                    if (Theme.getInstance().getBoolean("modules.trails.show_info_screen")) {
                        intent = new Intent(getActivity(), TrailInfoActivity.class);
                        intent.putExtra(TrailInfoFragment.Companion.getEXTRA_TRAIL_BUNDLE_ID(), bundle.getBundleId());
                    } else {
                        intent = new Intent(getContext(), OnlineMapActivity.class);
                        intent.putExtra(ROUTE_BUNDLE_ID_EXTRA, bundle.getBundleId());
                        dialog.dismiss();
                    }

                    startActivity(intent);
                }
            }
        );
    }

    private void showPlaceInformation(final PageBundle place) {
        if (place == null) {
            return;
        }

        final Context context = getContext();

        if (context == null) {
            return;
        }

        String updateDistance = updateDistance(place);

        showCallout(
            place.getTitle(),
                updateDistance,
            place.getBadgePath().getAbsolutePath(),
            new CalloutClickListener() {
                @Override
                public void calloutClicked(AlertDialog dialog) {
                    Intent intent = new Intent(context, PlaceActivity.class);
                    intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", place.getBundleId());
                    dialog.dismiss();
                    startActivity(intent);
                }
            }
        );
    }

    /**
     * The image comes from the badge file when it exists, with a missing-icon placeholder
     * otherwise. The whole callout view is the tap target, and it passes the dialog to the
     * listener so the listener can dismiss it.
     */
    private void showCallout(String title, String subtitle, String imagePath, final CalloutClickListener listener) {
        View view = LayoutInflater.from(getActivity()).inflate(
            R.layout.map_dialog,
            (ViewGroup) getRootView().findViewById(R.id.layout_root)
        );
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.distance)).setText(subtitle);
        ImageView imageView = view.findViewById(R.id.image);
        File imageFile = new File(imagePath);

        if (imageFile.exists()) {
            mImageLoader.load(imagePath, imageView, 0);
        } else {
            imageView.setImageResource(R.drawable.missing_icon);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.calloutClicked(dialog);
            }
        });
    }

    /**
     * Returns null for a waypoint with no linked place or a place that cannot be loaded; a found
     * place has its content loaded before it is returned.
     */
    private PageBundle placeForWaypointIndex(int waypointIndex) {
        String placeId = mRouteBundle.getPlaceIdForWaypoint(waypointIndex);
        PageBundle place = null;

        if (placeId != null) {
            place = LanbeTroBundleManager
                .getBundle(getContext(), placeId, "PageBundles", "place", PageBundle.class);

            if (place != null) {
                place.loadBundle();
            }
        }

        return place;
    }

    /**
     * Does nothing when waypoints open their places directly, since tapping goes straight to the
     * place then. The theme chooses between the transparent dialog and the full waypoint dialog.
     */
    public void showWayPointInformation(final String title, final String description, final int waypointIndex) {
        if (Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places")) {
            return;
        }
        if (Theme.getInstance().has("modules.trails.waypoint_dialog")
                && Theme.getInstance().getString("modules.trails.waypoint_dialog").equals("transparent")) {
            PageBundle place = placeForWaypointIndex(waypointIndex);
            mMapDialog.show(
                    title,
                    description,
                    Theme.getInstance().getString("modules.trails.waypoint_dialog_button"),
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            showLinkedPlace(place);
                            return null;
                        }
                    }
            );
        } else {
            final ViewGroup root = getRootView().findViewById(R.id.layout_root);
            PageBundle place = placeForWaypointIndex(waypointIndex);
            final WaypointInformationDialog dialog = new WaypointInformationDialog(getActivity(), root, title, description, place, mRouteBundle, getLastLocation(), waypointIndex);
            dialog.setListener(new WaypointInformationDialog.WaypointInformationDialogListener() {
                @Override
                public void onShowLinkedPlace(PageBundle bundle) {
                    showLinkedPlace(bundle);
                }

                @Override
                public void onCheckInToPlace(PageBundle bundle) {
                    checkInToWaypointPlace(bundle);
                }
            });

            String currentlyActiveTrailId = mTrailCompletionManager.activeTrail();

            // A check-in is offered only for a linked place on the trail that is currently active,
            // with check-ins allowed and the place not yet completed. Only then is availability
            // checked in the background behind a progress dialog that cannot be cancelled.
            if (place == null
                    || currentlyActiveTrailId == null
                    || !currentlyActiveTrailId.equals(mRouteBundle.getBundleId())
                    || !Theme.getInstance().getBoolean("modules.page.allow_check_in")
                    || mTrailCompletionManager.isPlaceCompletedForTrail(place.getBundleId(), mRouteBundle.getBundleId())) {
                dialog.show();
            } else {
                mProgressDialog = new ProgressDialog(getContext());
                mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("map_seeing_if_checkin_available"));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                mCheckInManager.determineIfCanCheckIn(place, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean canCheckIn) {
                        mProgressDialog.dismiss();
                        dialog.setCheckInAvailable(canCheckIn);
                        dialog.show();

                        return null;
                    }
                });
            }
        }
    }

    /**
     * Records the place for this trail and as a visit today. A completed trail gets the completion
     * dialog, and an ordinary check-in gets a confirmation. Waypoint icons are then redrawn to
     * show the new state.
     */
    public void checkInToWaypointPlace(PageBundle place) {
        StoreTrailCheckinStatus status =
            mTrailCompletionManager.storeTrailCheckin(
                place.getBundleId(),
                mRouteBundle.getBundleId()
            );
        mCheckInManager.checkInToday(place);

        switch (status) {
            case TRAIL_COMPLETE:
                trailCompleted();
                break;
            case CHECKED_IN:
                AlertDialog.Builder completionAlert = new AlertDialog.Builder(getContext())
                    .setTitle(Localiser.INSTANCE.stringForIdentifier("WaypointCheckInTitle"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
                String checkInBody = String.format(
                    Localiser.INSTANCE.stringForIdentifier("WaypointCheckInBody"),
                    place.getTitle()
                );
                completionAlert.setMessage(checkInBody)
                        .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
                completionAlert.show();
                break;
            default:
                break;
        }

        updateWaypoints();
    }

    /**
     * The trail is stopped before the dialog is shown. When sharing is enabled, the share button
     * takes the neutral slot, replacing the OK button that is added when a reward exists.
     */
    private void trailCompleted() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext())
            .setTitle(getString("WaypointCheckInTitle"))
            .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
        Reward reward = associatedReward();

        if (reward != null) {
            alert.setMessage(getString("TrailRewardUnlocked"));
            alert.setPositiveButton(
                getString("TrailSeeMyRewards"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), RewardsActivity.class);
                        startActivity(intent);
                    }
                }
            );
            alert.setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null);
        } else {
            alert.setMessage(getString("TrailCompletedTrail"));
        }

        mTrailCompletionManager.stopTrail();

        if (Theme.getInstance().getBoolean("modules.trails.share_enabled")) {
            alert.setNeutralButton(getString("TrailShare"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareTrailCompletion();
                }
            });
        }

        alert.show();
    }

    /**
     * Redraws each waypoint icon from the current completion state. This is skipped when updates
     * are disabled or when waypoints use place pins, because those icons do not depend on
     * completion.
     */
    private void updateWaypoints() {
        if (Theme.getInstance().getBoolean("modules.map.map_pin_disable_waypoint_updates")
            || Theme.getInstance().getBoolean("modules.map.map_pin_waypoint_use_pin")) {
            return;
        }

        if (mWaypointMarkers == null) {
            return;
        }

        int waypointIndex = 0;

        for (Marker waypoint : mWaypointMarkers) {
            waypoint.setIcon(iconForWaypointMarker(waypointIndex++));
        }
    }

    private void shareTrailCompletion() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String shareBody = String.format(
                Theme.getInstance().getString("modules.trails.share_text"),
                mRouteBundle.getTitle()
                )
                + " "
                + Theme.getInstance().getString("modules.trails.share_url");
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        String chooseDestinationMessage =
                Localiser.INSTANCE.stringForIdentifier("map_share_trail_completion");
        startActivity(Intent.createChooser(intent, chooseDestinationMessage));
    }

    /**
     * The reward bundle id comes from the theme; null is returned when that bundle cannot be
     * loaded.
     */
    public Reward associatedReward() {
        RewardBundle rewardBundle = LanbeTroBundleManager.getBundle(
                getContext(),
                Theme.getInstance().getString("modules.rewards.bundle"),
                RewardBundle.Companion.getCONTAINER(),
                null,
                RewardBundle.class
        );

        if (rewardBundle == null) {
            return null;
        }

        return rewardBundle.rewardForTrail(mRouteBundle);
    }

    /**
     * In trail mode the trail id goes with the place, so the place screen is opened in the context
     * of that trail.
     */
    public void showLinkedPlace(PageBundle place) {
        if (place == null) {
            return;
        }

        Intent intent = new Intent(getContext(), PlaceActivity.class);
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", place.getBundleId());

        if (mRouteBundle != null) {
            intent.putExtra("EXTRA_TRAIL_ID", mRouteBundle.getBundleId());
        }

        startActivity(intent);
    }

    public void showRouteDescription(String bundleId) {
        TrailBundle bundle = LanbeTroBundleManager.getBundle(
            getActivity(),
            bundleId,
            "Trails",
            null,
            TrailBundle.class
        );

        if (bundle == null) {
            Log.e(OnlineMapFragment.class.getName(), "Could not load route bundle " + bundleId);
            return;
        }

        AnalyticsManager.INSTANCE.event(
            new AnalyticsEvent("TrailDetailsViewed", bundleId, null)
        );

        Intent intent = new Intent(getActivity(), RouteDescriptionActivity.class);
        intent.putExtra("EXTRA_ROUTE_ID", bundleId);
        startActivity(intent);
    }

    @Override
    public void handleCustomAction(String action) {
        // The map handles no custom actions.
    }

    /**
     * While the list replaces the map, every map action is removed. Otherwise items are trimmed by
     * theme flags and mode. The filter item is hidden whenever the toolbar exists, because the
     * toolbar opens the filter through toolbarShowFilter.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_map, menu);

        boolean showActions = mMapListController == null || mMapListController.isMapVisible();

        if (!showActions) {
            int[] actionItems = {
                R.id.action_route_description,
                R.id.action_filter,
                R.id.action_show_quiz,
                R.id.action_toggle_map_help,
                R.id.action_return_home,
                R.id.action_show_map_key,
                R.id.action_toggle_markers,
                R.id.action_toggle_places_waypoints
            };

            for (int itemId : actionItems) {
                menu.removeItem(itemId);
            }

            return;
        }

        MenuItem descriptionItem = menu.findItem(R.id.action_route_description);
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        MenuItem quizItem = menu.findItem(R.id.action_show_quiz);

        boolean showFilter = true;

        if (Theme.getInstance().has("general.ui_actions_font")) {
            filterItem.setTitle(
                Theme.getInstance().getSpannable(
                    getContext(),
                    Localiser.INSTANCE.stringForIdentifier("MapFilterButton"),
                    "general.ui_actions_font",
                    null
                )
            );
        } else {
            filterItem.setTitle(
                Localiser.INSTANCE.stringForIdentifier("MapFilterButton")
            );
        }

        if (!Theme.getInstance().getBoolean("modules.map.toolbar_help")) {
            menu.removeItem(R.id.action_toggle_map_help);
        }

        if (!Theme.getInstance().getBoolean("modules.map.show_home_button")) {
            menu.removeItem(R.id.action_return_home);
        }

        if (!Theme.getInstance().getBoolean("modules.map.map_key")) {
            menu.removeItem(R.id.action_show_map_key);
        }

        if (!Theme.getInstance().getBoolean("modules.map.hide_pinonly_enabled")) {
            menu.removeItem(R.id.action_toggle_markers);
        }

        if (!Theme.getInstance().getBoolean("modules.map.hide_waypointplace_enabled")) {
            menu.removeItem(R.id.action_toggle_places_waypoints);
        }

        if (Theme.getInstance().getBoolean("modules.map.filter_button_disabled")
                || mMapToolbarController != null
        ) {
            filterItem.setVisible(false);
            showFilter = false;
        }

        if (isSinglePlace()) {
            quizItem.setVisible(false);
            descriptionItem.setVisible(false);
            filterItem.setVisible(false);
        } else if (isRoute()) {
            if (!Theme.getInstance().getBoolean("modules.map.show_trail_details")) {
                descriptionItem.setVisible(false);
            } else {
                descriptionItem.setVisible(true);
            }

            Context context = getContext();

            if (context != null && QuizBundle.Companion.associatedQuizId(context, mRouteBundle) == null) {
                quizItem.setVisible(false);
            }

            filterItem.setVisible(false);
        } else if (isShowingAllPlaces()) {
            quizItem.setVisible(false);
            descriptionItem.setVisible(false);

            if (!showFilter || Theme.getInstance().getBoolean("modules.map.filter_hidden")) {
                filterItem.setVisible(false);
            } else {
                filterItem.setVisible(true);
            }
        }
    }

    private boolean isRoute() {
        return getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null) != null;
    }

    private boolean isSinglePlace() {
        return getArgumentString("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", null) != null;
    }

    /**
     * True for trails as well, but onCreateOptionsMenu tests isRoute first, so this branch covers
     * only the all-places map.
     */
    public boolean isShowingAllPlaces() {
        return !isSinglePlace();
    }

    /**
     * Map-only actions are ignored while the list is showing. The marker, key and place/waypoint
     * toggles act only when the toolbar controller exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_return_home:
                returnUserToStart();
                break;
            case R.id.action_filter:
                if (mMapListController == null
                    || mMapListController.isMapVisible()) {
                    AlertDialog chooser = createCategoryChooser();
                    chooser.show();
                }

                return true;
            case R.id.action_show_quiz:
                showRouteQuiz();
                return true;
            case R.id.action_toggle_markers:
                if (mMapListController != null && !mMapListController.isMapVisible()) {
                    return true;
                }

                if (mMapToolbarController != null) {
                    toggleMarkers(item);
                }

                return true;
            case R.id.action_route_description:
                String walkingRouteBundleId = getArgumentString(ROUTE_BUNDLE_ID_EXTRA, null);
                showRouteDescription(walkingRouteBundleId);
                return true;
            case R.id.action_show_map_key:
                if (mMapListController != null && !mMapListController.isMapVisible()) {
                    return true;
                }

                if (mMapToolbarController != null) {
                    toggleMapKey();
                }

                return true;
            case R.id.action_toggle_places_waypoints:
                if (mMapListController != null && !mMapListController.isMapVisible()) {
                    return true;
                }

                if (mMapToolbarController != null) {
                    togglePlacesWaypoints(item);
                }

                return true;
            case R.id.action_toggle_map_help:
                if (mMapListController == null || mMapListController.isMapVisible()) {
                    if (mMapToolbarController != null) {
                        mMapToolbarController.toggleHelp();
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The old beacon place's marker is first put back to its normal pin, because the new id never
     * matches it. Then the new place's marker gets the beacon pin. For example, with "A" current
     * and null passed, A is reverted, nothing is set, the current id becomes null and the
     * my-location dot returns.
     */
    private void updateCurrentPlaceBeacon(String beaconPlaceId) {
        if (mPlaceMarkers == null) {
            return;
        }
        // Different place + out of range, clear the previous place icon
        if (mCurrentBeaconPlaceId != null
                && (beaconPlaceId == null || !mCurrentBeaconPlaceId.equals(beaconPlaceId))
            ) {
            PageBundle oldPlace = LanbeTroBundleManager.getBundle(
                    getContext(),
                    mCurrentBeaconPlaceId,
                    "PageBundles",
                    "place",
                    PageBundle.class
            );

            for (Marker marker : mPlaceMarkers) {
                if (marker.getSnippet().equals(mCurrentBeaconPlaceId)) {
                    int pinResId =
                            drawableResourceIdForPlace(beaconPlaceId, oldPlace);
                    marker.setIcon(BitmapDescriptorFactory.fromResource(pinResId));
                    Log.d(TAG, "Setting marker to previous (not here) icon");
                    break;
                }
            }
        }

        // Out of range of previous place + new place, set marker icon to the here icon.
        // If we're at the same place nothing happens.
        if (beaconPlaceId != null
                && (mCurrentBeaconPlaceId == null || !mCurrentBeaconPlaceId.equals(beaconPlaceId))) {
            PageBundle newPlace =
                LanbeTroBundleManager.getBundle(getContext(), beaconPlaceId, "PageBundles", "place", PageBundle.class);

            for (Marker marker : mPlaceMarkers) {
                if (marker.getSnippet().equals(beaconPlaceId)) {
                    int pinResId = drawableResourceIdForPlace(beaconPlaceId, newPlace);
                    marker.setIcon(BitmapDescriptorFactory.fromResource(pinResId));
                    mCurrentBeaconPlaceId = beaconPlaceId;
                    Log.d(TAG, "Setting marker to here icon");
                    break;
                }
            }
        }

        if (beaconPlaceId == null) {
            mCurrentBeaconPlaceId = null;
        }

        if (mMap != null
            && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The blue location dot is hidden while the user is at a beacon place, so the beacon
            // pin stands in for it.
            mMap.setMyLocationEnabled(mCurrentBeaconPlaceId == null);
        }
    }

    @Override
    public List<Beacon> getBeaconsToFind() {
        List<Beacon> beacons =
                BeaconManager.INSTANCE.getConfiguration().getBeacons();
        List<PageBundle> places = mVisiblePlaces;

        if (places == null || mVisiblePlaces.size() == 0 || beacons.size() == 0) {
            return new ArrayList<>();
        }

        // A set keeps the lookups for each beacon below fast.
        Set<String> beaconIds = new HashSet<>();

        for (PageBundle selectedPlace : mVisiblePlaces) {
            if (selectedPlace.getBeaconId() != null) {
                beaconIds.add(selectedPlace.getBeaconId());
            }
        }

        List<Beacon> filteredBeacons = new ArrayList<>();

        for (Beacon beacon : beacons) {
            if (beaconIds.contains(beacon.getInternalID())) {
                filteredBeacons.add(beacon);
            }
        }

        return filteredBeacons;
    }

    @Override
    public void onBeaconFound(Beacon beacon, boolean immediate) {
        super.onBeaconFound(beacon, immediate);
        updateUsingSavedCurrentBeaconPlace();
    }

    /**
     * Asks the hosting activity for the closest beacon place. A host that is not a BaseActivity
     * leaves the markers unchanged.
     */
    private void updateUsingSavedCurrentBeaconPlace() {
        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            PageBundle closestPlace = baseActivity.getClosestBeaconPlace();

            if (closestPlace == null) {
                updateCurrentPlaceBeacon(null);
            } else {
                updateCurrentPlaceBeacon(closestPlace.getBundleId());
            }
        }
    }

    private void cancelMapErrorRunnable() {
        mHandler.removeCallbacks(mExpiredRunnable);
    }

    /**
     * The stored preference limits this to one showing per install, and the key hides itself after
     * 3000 ms.
     */
    private void showMapKeyFirstTimeIfNeeded() {
        AppPreferences appPreferences = new AppPreferences(getContext());

        if (appPreferences.isMapKeyShown()) {
            return;
        }

        appPreferences.setMapKeyShown(true);

        setMapKeyVisible(true);
        mShowMapKeyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMapKeyVisible(false);
            }
        }, 3000);
    }

    private void toggleMapKey() {
        boolean newVisibilityState = mMapKey.getVisibility() != View.VISIBLE;
        setMapKeyVisible(newVisibilityState);
    }

    /**
     * Offered only when the theme enables it, a trail is active and the user is not on that
     * trail's own map (start-pins mode still counts). The offer repeats at most every 300000 ms,
     * that is 1000 × 60 × 5, per fragment instance.
     */
    private void offerToPauseTrail() {
        if (!Theme.getInstance().getBoolean("modules.map.offer_to_pause_trail") || mSinglePlace != null) {
            return;
        }

        Context context = getContext();

        if (context == null) {
            return;
        }

        String activeTrailId = mTrailCompletionManager.activeTrail();
        boolean isTrail = isRoute();
        boolean showTrailPausedMessage =
            activeTrailId != null && mSinglePlace == null && (!isTrail || mShowOnlyTrailStartPoints);

        if (!showTrailPausedMessage) {
            return;
        }

        long timeNow = new Date().getTime();

        // Don't offer again within five minutes.
        if (timeNow - mLastOfferedToPauseTrail < 1000 * 60 * 5) {
            return;
        }

        mLastOfferedToPauseTrail = timeNow;

        new AlertDialog.Builder(context)
            .setTitle(Localiser.INSTANCE.stringForIdentifier("MapActiveTrailTitle"))
            .setMessage(Localiser.INSTANCE.stringForIdentifier("MapActiveTrailMessage"))
            .setPositiveButton(
                Localiser.INSTANCE.stringForIdentifier("MapActiveTrailPause"),
                (dialog, which) -> mTrailCompletionManager.stopTrail()
            )
            .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseCancel"), null)
            .show();
    }

    /**
     * The quiz id is looked up again at tap time; the menu item is visible only when that lookup
     * found one.
     */
    private void showRouteQuiz() {
        Context context = getContext();
        Activity mainActivity = getActivity();

        if (context == null || mainActivity == null || mainActivity.isFinishing() || mRouteBundle == null) {
            return;
        }

        String quizBundleId = QuizBundle.Companion.associatedQuizId(context, mRouteBundle);
        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtra("ARG_QUIZ_BUNDLE_ID", quizBundleId);
        startActivity(intent);
    }

    /**
     * Flips pin-only visibility, recomputes the visible lists and redraws place and trail-start
     * markers. initialView is false, so the camera does not move.
     */
    private void toggleMarkers(MenuItem item) {
        mMarkersVisible = !mMarkersVisible;

        if (mMarkersVisible) {
            item.setIcon(R.drawable.markers_visible);
            Toast.makeText(
                getContext(),
                Theme.getInstance().getString("modules.map.hide_pinonly_visible_message"),
                Toast.LENGTH_SHORT
            ).show();
        } else {
            item.setIcon(R.drawable.markers_hidden);
            Toast.makeText(
                getContext(),
                Theme.getInstance().getString("modules.map.hide_pinonly_hidden_message"),
                Toast.LENGTH_SHORT
            ).show();
        }

        configureVisibleMarkers();
        updateMarkers(false, true, mRouteBundle != null, false, false);
    }

    private void togglePlacesWaypoints(MenuItem item) {
        mPlacesWaypointsVisible = !mPlacesWaypointsVisible;

        if (mPlacesWaypointsVisible) {
            item.setIcon(R.drawable.pins_visible);
            Toast.makeText(
                getContext(),
                Theme.getInstance().getString("modules.map.hide_placewaypoint_visible_message"),
                Toast.LENGTH_SHORT
            ).show();
        } else {
            item.setIcon(R.drawable.pins_hidden);
            Toast.makeText(
                getContext(),
                Theme.getInstance().getString("modules.map.hide_placewaypoint_hidden_message"),
                Toast.LENGTH_SHORT
            ).show();
        }

        // updateMarkers does not handle waypoint markers, so they are removed and redrawn here;
        // the fresh bounds builder is discarded because no camera move follows.
        if (mRouteBundle != null && mWaypointMarkers != null) {
            for (Marker marker : mWaypointMarkers) {
                marker.remove();
            }

            mWaypointMarkers.clear();

            if (mPlacesWaypointsVisible) {
                addWayPoints(mRouteBundle.getWayPoints(), new LatLngBounds.Builder(), false);
            }
        }
        configureVisibleMarkers();
        updateMarkers(false, true, mRouteBundle != null, false, false);
    }

    /**
     * The key image is loaded the first time it is needed; with no image configured, nothing
     * changes. The toolbar is hidden while the key covers the map.
     */
    private void setMapKeyVisible(boolean visible) {
        if (mMapKey.getDrawable() == null) {
            int resourceId =
                    Theme.getInstance().getDrawableResource(getContext(), "modules.map.map_key_image");

            if (resourceId == 0) {
                return;
            }

            mMapKey.setImageResource(resourceId);
        }

        mMapKey.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (mMapToolbarController != null) {
            if (visible) {
                mMapToolbarController.hide();
            } else {
                mMapToolbarController.show();
            }
        }
    }

    /**
     * The message appears only for trails with a quiz, once per quiz, tracked by a flag keyed on
     * the quiz id in the "map_quiz" preferences.
     */
    private void showAssociatedQuizMessage() {
        if (mRouteBundle == null) {
            return;
        }

        Context context = getContext();
        Activity mainActivity = getActivity();

        if (context == null || mainActivity == null || mainActivity.isFinishing()) {
            return;
        }

        if (!Theme.getInstance().has("modules.quiz.map_trail_show_message")) {
            return;
        }

        String quizBundleId = QuizBundle.Companion.associatedQuizId(context, mRouteBundle);

        if (quizBundleId == null) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("map_quiz", Context.MODE_PRIVATE);
        String key = String.format("shown_map_message_%s", quizBundleId);

        if (prefs.getBoolean(key, false)) {
            return;
        }

        prefs.edit().putBoolean(key, true).apply();

        String message =
                Theme.getInstance().getString("modules.quiz.map_trail_show_message");
        new AlertDialog.Builder(context)
            .setMessage(message)
            .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null)
            .show();
    }

    /**
     * Each of the toolbar's three styles maps to one configured type, and the change is applied at
     * once; other types in map_types are reached only by toggleMapStyle.
     */
    @Override
    public void mapStyleChanged(MapLayerStyle newStyle, Context context) {
        switch (newStyle) {
            case STREET:
                mCurrentMapType = MAP_TYPE_NORMAL;
                break;
            case OFFLINE:
                mCurrentMapType = MAP_TYPE_OFFLINE_TILES;
                break;
            case SATELLITE:
                mCurrentMapType = MAP_TYPE_SATELLITE;
                break;
        }

        updateForSelectedMapStyle();
    }

    @Override
    public void requestAutoCenteringDisabled() {
        if (rotationHelper != null) {
            rotationHelper.setCenteringEnabled(false);
        }
    }

    @Override
    public void setAutoCentering(boolean centerRequested) {
        if (rotationHelper != null) {
            rotationHelper.setCenteringEnabled(centerRequested);
        }
    }

    @Override
    public void setAutoRotation(boolean rotationRequested) {
        if (rotationHelper == null) {
            return;
        }

        rotationHelper.setRotationEnabled(rotationRequested);

        if (!rotationRequested) {
            // Turn the map back to face north
            CameraPosition currentCameraPosition = mMap.getCameraPosition();
            CameraPosition newCameraPosition = CameraPosition
                .builder(currentCameraPosition)
                .bearing(0)
                .build();
            mMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(newCameraPosition)
            );
        }
    }

    /**
     * Reruns the first-view framing with animation; mFirstView is already false, so rotation
     * updates are not started again.
     */
    @Override
    public void resetMapZoom() {
        moveCameraOnFirstView(true);
    }

    /**
     * The offline tile variants and the image styles have no toolbar style of their own, so they
     * report STREET.
     */
    @Override
    public MapLayerStyle currentMapStyle() {
        if (mCurrentMapType == null) {
            return MapLayerStyle.STREET;
        }

        switch (mCurrentMapType) {
            case MAP_TYPE_NORMAL:
                return MapLayerStyle.STREET;
            case MAP_TYPE_OFFLINE_TILES:
                return MapLayerStyle.OFFLINE;
            case MAP_TYPE_SATELLITE:
                return MapLayerStyle.SATELLITE;
            default:
                return MapLayerStyle.STREET;
        }
    }

    @Override
    public boolean isAutoRotationEnabled() {
        return rotationHelper != null && rotationHelper.isAutoRotationEnabled();
    }

    @Override
    public boolean isAutoCenteringEnabled() {
        return rotationHelper != null && rotationHelper.isAutoCenteringEnabled();
    }

    @Override
    public boolean isAutoCenteringUnavailable() {
        // Centering counts as unavailable until the map is ready and rotationHelper exists.
        return rotationHelper == null || !rotationHelper.isLocationNearEnoughToKnownLocation();
    }

    // Nothing to do when the user moves too far away for rotation and centering.
    @Override
    public void rotationDisabledAsUserTooFarAway() {

    }

    @Override
    public void toolbarShowFilter() {
        AlertDialog chooser = createCategoryChooser();
        chooser.show();
    }

    /**
     * The selected waypoint is found by identity in the trail's defined waypoints. When it is not
     * found, the index ends equal to the size and nothing opens. With waypoints opening places,
     * the linked place opens instead.
     */
    @Override
    public void onMapListDidSelectWaypoint(DefinedWaypoint waypoint) {
        Context context = getContext();
        if (context == null || mRouteBundle == null) {
            return;
        }
        if (!Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places")) {
            int index = 0;
            List<DefinedWaypoint> waypoints = mRouteBundle.getDefinedWaypoints();
            for (index = 0; index < waypoints.size(); index++) {
                if (waypoint == waypoints.get(index)) {
                    break;
                }
            }
            if (index < waypoints.size()) {
                showWayPointInformation(
                        mRouteBundle.getWaypointTitle(index),
                        mRouteBundle.getWaypointDescription(index),
                        index
                );
            }
        } else {
            PageBundle linkedPlace = LanbeTroBundleManager.getBundle(
                context,
                waypoint.getPlaceBundleId(),
                "PageBundles",
                "place",
                PageBundle.class
            );
            showLinkedPlace(linkedPlace);
        }
    }

    @Override
    public void onMapListDidSelectPlace(PageBundle place) {
        showLinkedPlace(place);
    }

    /**
     * Hides the map fragment and refreshes the list when the map was visible, then rebuilds the
     * menu so that onCreateOptionsMenu drops the map actions.
     */
    @Override
    public void onListShown() {
        if (!mMapView.isHidden()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            fragmentTransaction.hide(mMapView);
            fragmentTransaction.commit();
            mMapListController.reloadData(getContext(), getLastLocation());
        }

        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.invalidateOptionsMenu();
    }

    /**
     * Shows the map fragment again and rebuilds the menu so that the map actions return.
     */
    @Override
    public void onMapShow() {
        if (mMapView.isHidden()) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            fragmentTransaction.show(mMapView);
            fragmentTransaction.commit();
        }

        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.invalidateOptionsMenu();
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_google_map;
    }

    /**
     * Resolves a tapped marker in order: waypoint by list position, then place by the bundle id in
     * its snippet, then trail start by list position. Returning true stops the map's own info
     * window and camera move; false leaves unknown markers to the default behaviour.
     */
    private class onMarkerClickListener implements GoogleMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            int markerIndex;
            if (mWaypointMarkers == null) {
                markerIndex = -1;
            } else {
                markerIndex = mWaypointMarkers.indexOf(marker);
            }
            if (markerIndex != -1) {
                if (Theme.getInstance().getBoolean("modules.map.waypoints_open_associated_places")) {
                    PageBundle place = placeForWaypointIndex(markerIndex);
                    showLinkedPlace(place);
                } else {
                    TrailBundle bundle = getWalkingRouteBundle();
                    showWayPointInformation(
                            bundle.getWaypointTitle(markerIndex),
                            bundle.getWaypointDescription(markerIndex),
                            markerIndex
                    );
                }

                return true;
            }

            String bundleId = marker.getSnippet();
            for (PageBundle place : mVisiblePlaces) {
                if (!place.getBundleId().equals(bundleId)) {
                    continue;
                }

                // Pin-only places show just their title and subtitle in a simple dialog instead of
                // the full callout.
                if (place.isPinOnly()) {
                    new AlertDialog.Builder(getContext()).setTitle(place.getTitle())
                            .setMessage(place.getSubtitle())
                            .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("BaseOK"), null).show();
                } else {
                    showPlaceInformation(place);
                }

                return true;
            }

            if (mRouteStartMarkers == null) {
                markerIndex = -1;
            } else {
                markerIndex = mRouteStartMarkers.indexOf(marker);
            }

            if (markerIndex != -1) {
                bundleId = mRouteStartMarkers.get(markerIndex).getSnippet();
                TrailBundle bundle = LanbeTroBundleManager.getBundle(
                        getContext(),
                        bundleId,
                        "Trails",
                        null,
                        TrailBundle.class
                );
                showRouteInformation(bundle);
                return true;
            }

            return false;
        }
    }

    private interface CalloutClickListener {
        void calloutClicked(AlertDialog dialog);
    }

    /**
     * Copies the offline tile asset into storage off the main thread behind a progress dialog that
     * cannot be cancelled, then calls addOfflineTiles(false). That call checks whether the file
     * now exists and shows an error dialog when the copy failed.
     */
    private class CopyOfflineTilesTask extends AsyncTask<File, Void, Boolean> {
        private ProgressDialog mProgressDialog;
        private String mTilesName;

        public CopyOfflineTilesTask(String tilesName) {
            mTilesName = tilesName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(Localiser.INSTANCE.stringForIdentifier("map_preparing_offline_map"));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(File... files) {
            return AssetReader.copyAssetToFile(getContext(), mTilesName, files[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            addOfflineTiles(false);
        }
    }

    /**
     * Adds image overlays one asset per task. Each task reads the head name's bounds from the
     * theme as south-west latitude, south-west longitude, north-east latitude and north-east
     * longitude, builds the options in the background and drops the head. It then adds the overlay
     * on the main thread and starts the next task with the same list. The overlay list is the
     * fragment's own, so visibility changes see each overlay as it arrives.
     */
    private static class AddGroundOverlay extends AsyncTask<Integer, Void, GroundOverlayOptions> {
        private final List<String> assetNames;
        private final GoogleMap mMap;
        private final List<GroundOverlay> overlays;

        public AddGroundOverlay(List<String> filenames, GoogleMap map, List<GroundOverlay> overlays) {
            this.assetNames = filenames;
            this.mMap = map;
            this.overlays = overlays;
        }

        @Override
        protected GroundOverlayOptions doInBackground(Integer... integers) {
            String assetName = assetNames.get(0);
            String key = String.format("modules.map.offline_image_%s", assetName);
            List<Double> details = Theme.getInstance().getList(key, Double.class);
            LatLng southWest = new LatLng(details.get(0), details.get(1));
            LatLng northEast = new LatLng(details.get(2), details.get(3));
            LatLngBounds bounds = new LatLngBounds(southWest, northEast);
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromAsset(assetName);
            GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
                .image(descriptor)
                .positionFromBounds(bounds);
            assetNames.remove(0);
            return overlayOptions;
        }

        @Override
        protected void onPostExecute(GroundOverlayOptions overlayOptions) {
            super.onPostExecute(overlayOptions);
            GroundOverlay overlay = mMap.addGroundOverlay(overlayOptions);
            overlays.add(overlay);

            if (assetNames.size() > 0) {
                new AddGroundOverlay(assetNames, mMap, overlays).execute();
            }
        }
    }
}
