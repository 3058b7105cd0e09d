/*
 * Runs as a foreground service that watches the device location and alerts the user near places.
 * onStartCommand shows an ongoing notification, loads place bundles into mPlaces and, when the
 * theme enables location alerts, connects a LocationHelper whose fixes arrive in locationUpdated.
 * Each better fix feeds the optional heatmap and friends modules, is matched against each place's
 * trigger radius, and is broadcast locally; beacon broadcasts reach the same placeEntered path by
 * id. placeEntered applies trail, visit and theme filters, records the visit, may auto check in,
 * and notifies only when nothing suppresses it.
 */
package uk.co.lanbetro.core.services;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

import trikita.log.Log;

import uk.co.lanbetro.core.LocationUtil;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.app.BaseApplication;
import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.model.LanbeTroBundleManager;
import uk.co.lanbetro.core.model.CheckInManager;
import uk.co.lanbetro.core.model.HeatmapManager;
import uk.co.lanbetro.core.model.PageBundle;
import uk.co.lanbetro.core.model.TrailBundle;
import uk.co.lanbetro.core.model.TrailCompletionManager;
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsDatabase;
import uk.co.lanbetro.core.modules.notifications.NotificationHelper;
import uk.co.lanbetro.core.theme.Theme;

public class LocationService extends Service implements LocationHelper.LocationHelperDelegate {

    private static final String TAG = "uk.co.lanbetro.core.services.LocationService";

    /**
     * Local broadcast action sent by createNotification, carrying EXTRA_PLACE_NAME and
     * EXTRA_PLACE_ID.
     */
    public static final String INTENT_PLACE_FOUND = "PLACE_FOUND";

    public static final String EXTRA_PLACE_NAME = "PLACE_NAME";

    public static final String EXTRA_PLACE_ID = "PLACE_ID";
    /**
     * Read by mBeaconReceiver from BROADCAST_PLACE_ENTERED intents.
     */
    public static final String EXTRA_BEACON_ID = "BEACON_ID";
    /**
     * Id of the ongoing foreground notification.
     */
    private static final int NOTIFY_SERVICE_ID = 1000;

    private LocationHelper mLocationHelper;

    private final static int NOTIFY_ID = 1;

    /**
     * Provider name for the Location objects built from place coordinates, which exist only to
     * measure distance.
     */
    private static final String FAKE_LOCATION_PROVIDER = "geocoded";

    private NotificationManager mNotificationManager;

    public static final String TRAIL_STARTED_EVENT = LocationService.class.getName() + ".trailStarted";

    public static final String LOCATION_UPDATE_EVENT = LocationService.class.getName() + ".LOCATION_UPDATE_EVENT";
    public static final String LOCATION_UPDATE_LATITUDE_EXTRA = LocationService.class.getName() + ".latitude";
    public static final String LOCATION_UPDATE_LONGITUDE_EXTRA = LocationService.class.getName() + ".longitude";

    /**
     * Both received, as beacon intents carrying EXTRA_BEACON_ID, and sent by placeEntered with no
     * extras, on the local broadcast manager.
     */
    public static final String BROADCAST_PLACE_ENTERED = "BROADCAST_PLACE_ENTERED";

    /**
     * Marks the intent behind the notification's stop action.
     */
    public static final String EXTRA_STARTED_FROM_NOTIFICATION = "EXTRA_STARTED_FROM_NOTIFICATION";

    /**
     * Loaded by refreshPlaces on every normal start; while it is null, location and beacon
     * matching do nothing.
     */
    private List<PageBundle> mPlaces;

    /**
     * The last fix that passed LocationUtil.isBetterLocation; each new fix is compared against it.
     */
    private Location mLastKnown;

    private CheckInManager mCheckInManager;
    private HeatmapManager mHeatmapManager;
    private NatureFriendsDatabase mNatureFriendsDatabase;

    /**
     * Set at the end of the first normal start; together with a null helper it decides whether a
     * new helper is built.
     */
    private boolean mInitialised;

    /**
     * The null check makes the service ignore its own BROADCAST_PLACE_ENTERED, which placeEntered
     * sends without a beacon id, so a place entry does not loop back into beaconTriggered.
     */
    private BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String beaconId = intent.getStringExtra(EXTRA_BEACON_ID);
            if (beaconId != null) {
                beaconTriggered(beaconId);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Creating location service");

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mCheckInManager = new CheckInManager(this);

        // The heatmap and friends managers exist only when the theme enables them; locationUpdated
        // skips them while they are null.
        if (Theme.getInstance().getBoolean("modules.heatmap.enabled")) {
            mHeatmapManager = new HeatmapManager(this);
        }

        if (Theme.getInstance().getBoolean("modules.friends.enabled")) {
            mNatureFriendsDatabase = new NatureFriendsDatabase(this);
        }

        // listen for beacon triggers
        LocalBroadcastManager.getInstance(this).registerReceiver(mBeaconReceiver,
                new IntentFilter(BROADCAST_PLACE_ENTERED));
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Stopping LocationService");
        // The helper is null if the service never started; disconnect releases updates before the
        // receiver is unregistered.
        if (mLocationHelper != null) {
            mLocationHelper.disconnect();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBeaconReceiver);
        super.onDestroy();
    }

    /**
     * A system restart of this sticky service passes a null intent, which is treated as a normal
     * start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if we're being started from the notification to end a session, stop the service
        boolean startedFromNotification = intent != null &&
                intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);

        // A stop request from the notification pauses updates and stops without going foreground;
        // START_NOT_STICKY keeps the system from recreating the service after this start.
        if (startedFromNotification) {
            if (!mInitialised || mLocationHelper == null) {
                createLocationHelper();
            }

            if (mLocationHelper != null) {
                mLocationHelper.pause();
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        Log.d(TAG, "Starting location service");

        Notification notification = getNotification();

        // start as a 'foreground' service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, starting in the foreground from the background can throw;
            // the error is logged and the service carries on without foreground status.
            try {
                startForeground(NOTIFY_SERVICE_ID, notification);
            } catch (ForegroundServiceStartNotAllowedException e) {
                Log.e(TAG, "Couldn't start as foreground service");
            }
        } else {
            startForeground(NOTIFY_SERVICE_ID, notification);
        }

        // The helper is built once and kept across later calls of onStartCommand, while places are
        // reloaded every time.
        if (!mInitialised || mLocationHelper == null) {
            Log.d(TAG, "Initialising location service");

            createLocationHelper();
        }
        refreshPlaces();

        // Without the theme flag the helper exists but never requests updates, so only beacon
        // triggers can enter places.
        if (Theme.getInstance().getBoolean("modules.location_alerts.enabled")) {
            Log.d(TAG, "Connecting location helper");
            mLocationHelper.connect();
        }
        mInitialised = true;

        Log.d(TAG, "Location service initialised");

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Theme values override the helper's default intervals (30 s and 5 s) and are passed as
     * milliseconds. They must be set before connect(), since only a newly built request reads
     * them.
     */
    private void createLocationHelper() {
        mLocationHelper = new LocationHelper(this, this);

        Theme theme = Theme.getInstance();

        if (theme.has("modules.location_alerts.request_interval")) {
            mLocationHelper.setLocationRequestInterval(theme.getInt("modules.location_alerts.request_interval"));
        }
        if (theme.has("modules.location_alerts.request_fastest_interval")) {
            mLocationHelper.setLocationRequestFastestInterval(theme.getInt("modules.location_alerts.request_fastest_interval"));
        }
    }

    /**
     * Create the notification to show when the service is running
     *
     * @return the notification
     */
    private Notification getNotification() {
        // Tapping Stop delivers this intent back to onStartCommand, which then stops the service.
        Intent stopIntent = new Intent(this, LocationService.class);
        stopIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

        PendingIntent stopServicePendingIntent;
        // Android 12 and later require a mutability flag on each PendingIntent; older versions
        // update an existing matching intent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            stopServicePendingIntent = PendingIntent.getService(this,
                    0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            stopServicePendingIntent = PendingIntent.getService(this,
                    0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        PendingIntent bringToFrontPendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bringToFrontPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);

        } else {
            bringToFrontPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }


        // Notification channels only exist on Android 8+
        String notificationChannel = "";
        // Below Android 8 the channel id stays empty, and the compat builder ignores it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the notification channel
            notificationChannel = createNotificationChannel();
        }

        // Create the notification as a foreground service
        return new NotificationCompat.Builder(this, notificationChannel)
                // Add actions
                .addAction(R.mipmap.ic_launcher, Localiser.INSTANCE.stringForIdentifier("LocationServiceShowApp"),
                        bringToFrontPendingIntent)
                .addAction(R.mipmap.ic_launcher, Localiser.INSTANCE.stringForIdentifier("LocationServiceStop"),
                        stopServicePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        Localiser.INSTANCE.stringForIdentifier("LocationServiceNotification")
                ))
                .setContentText(Localiser.INSTANCE.stringForIdentifier("LocationServiceNotification"))
                .setContentTitle(Theme.getInstance().getString("app_name"))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_location_service)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    /**
     * Create a notification channel & return the id
     *
     * @return The channel id
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // The id of the notification channel
        String channelId = "location_service";
        // Low importance keeps the channel quiet; creating a channel whose id already exists has
        // no effect, so this can run on every start.
        NotificationChannel channel = new NotificationChannel(channelId, "Location Service", NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Register the channel with the system.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);

        return channelId;
    }

    private void refreshPlaces() {
        Log.d(TAG, "Refreshing places for location service");

        // Replaces the list wholesale, so places added to the bundles appear only after the next
        // start.
        mPlaces = LanbeTroBundleManager.getBundles(this, "PageBundles", "place", PageBundle.class);
    }

    @Override
    public boolean locationUpdated(Location location) {
        if (location != null && mHeatmapManager != null) {
            // The heatmap takes longitude before latitude.
            mHeatmapManager.locationUpdate(location.getLongitude(), location.getLatitude());
        }

        if (location != null && mNatureFriendsDatabase != null) {
            // A true result from the friends database returns at once, skipping place matching,
            // mLastKnown and the location broadcast for this fix.
            if (mNatureFriendsDatabase.updateFriendsAtLocation(location)) {
                return true;
            }
        }

        if (location != null) {
            Log.d(TAG, String.format("New location received %.5f,%.5f (acc %.1f)",
                    location.getLatitude(), location.getLongitude(), location.getAccuracy()));
        }

        boolean placeFound = false;

        // Fixes rejected by isBetterLocation change nothing here, and the method returns false.
        if (location != null && LocationUtil.isBetterLocation(location, mLastKnown)) {
            if (mPlaces != null) {
                boolean beaconsEnabled = Theme.getInstance().getBoolean("modules.beacons.enabled");

                for (PageBundle trigger : mPlaces) {
                    // beacon locations are handled differently
                    if (trigger.getBeaconId() != null && beaconsEnabled) {
                        continue;
                    }

                    // skip if only a point on map
                    if (trigger.isPinOnly()) {
                        continue;
                    }

                    Location triggerLocation = new Location(FAKE_LOCATION_PROVIDER);
                    triggerLocation.setLatitude(trigger.getLatitude());
                    triggerLocation.setLongitude(trigger.getLongitude());

                    // distanceTo gives metres, so the trigger radius is in metres: with a radius
                    // of 50, a place 42 m away is entered and one 50 m away is not. Each match
                    // overwrites placeFound, so the result comes from the last place in range in
                    // list order.
                    if (location.distanceTo(triggerLocation) < trigger.getTriggerRadius()) {
                        placeFound = placeEntered(trigger);
                    }
                }
            }

            // Only accepted fixes update both the service's and the application-wide last location
            // and are broadcast with latitude and longitude extras.
            mLastKnown = location;
            BaseApplication.mLastKnownLocation = location;

            Intent intent = new Intent(LOCATION_UPDATE_EVENT);
            intent.putExtra(LOCATION_UPDATE_LATITUDE_EXTRA, location.getLatitude());
            intent.putExtra(LOCATION_UPDATE_LONGITUDE_EXTRA, location.getLongitude());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        return placeFound;
    }

    /**
     * Returns true only when a place notification is shown; every earlier exit returns false.
     */
    private boolean placeEntered(PageBundle bundle) {
        Log.d("Found place nearby " + bundle.getTitle());

        // Places carrying the _hidden badge are ignored completely, with no visit tracked.
        if (bundle.hasBadge("_hidden")) {
            Log.d("Place has _hidden tag so ignoring");
            return false;
        }

        TrailCompletionManager completionManager = new TrailCompletionManager(this);

        boolean onlyActiveTrail = Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only");
        boolean hasActiveTrail = completionManager.activeTrail() != null;
        boolean showWhenNoTrail = Theme.getInstance().getBoolean("modules.location_alerts.place_notifications_when_no_trail");
        boolean autoCheckIn = Theme.getInstance().getBoolean("modules.trails.auto_checkin");
        boolean disablePlaceAlerts = Theme.getInstance().getBoolean("modules.location_alerts.disable_place_alerts");

        boolean relatedToTrail = isPlaceRelatedToActiveTrail(this, bundle);

        // With active_trail_only set, an active trail filters out unrelated places. With no active
        // trail, every place is filtered out unless place_notifications_when_no_trail is on.
        if (onlyActiveTrail && hasActiveTrail && !relatedToTrail) {
            Log.d("Place is not related to current active trail or no trail is active");
            return false;
        }

        if (onlyActiveTrail && !hasActiveTrail && !showWhenNoTrail) {
            Log.d("Notifications only for active trail, but no trail is active");
            return false;
        }

        // Read before trackUserVisitedPlace records this visit, so the current entry cannot count
        // as today's earlier visit.
        boolean visitedToday = mCheckInManager.visitedToday(bundle);
        mCheckInManager.trackUserVisitedPlace(bundle);

        boolean autoCheckIn_checkInCreated = false;

        if (autoCheckIn) {
            Log.d("Auto check-in enabled");
            autoCheckIn_checkInCreated = completionManager.handleAutoCheckIn(this, bundle);
        }

        // send a message that the place is found, even if there is no notification
        Intent placeFoundIntent = new Intent(BROADCAST_PLACE_ENTERED);
        // Listeners hear about every entry that passed the trail filters, whether or not a
        // notification follows.
        LocalBroadcastManager.getInstance(this).sendBroadcast(placeFoundIntent);

        // if auto-checkin created a check-in, the check-in notification replaces the place
        // notification unless check-in notifications are disabled
        if (autoCheckIn_checkInCreated &&
                !Theme.getInstance().getBoolean("modules.location_alerts.disable_checkin_notifications")) {
            Log.d(TAG, "Check-in notification so not creating place notification");
            return false;
        }

        // Visit tracking and auto check-in have already run above, so a repeat visit is still
        // recorded but shows nothing.
        if (visitedToday) {
            Log.d(TAG, "Already visited this place today so ignoring");
            return false;
        }

        if (disablePlaceAlerts) {
            Log.d(TAG, "Place alerts disabled");
            return false;
        }

        createNotification(bundle);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onLocationHelperConnected() {
    }

    @Override
    public void userDeniedAccessToLocation() {
    }

    /**
     * A place relates to the active trail when its id is among the trail's linked-waypoint place
     * ids, or when any of its badge groups appears in the trail's. No active trail, a missing
     * trail bundle, or a missing badge-group array on either side gives false.
     */
    public static boolean isPlaceRelatedToActiveTrail(Context context, PageBundle placeBundle) {
        TrailCompletionManager completionManager = new TrailCompletionManager(context);
        String activeTrail = completionManager.activeTrail();

        if (activeTrail == null) {
            return false;
        }

        TrailBundle trailBundle = LanbeTroBundleManager.getBundle(context,
                activeTrail, "Trails", null, TrailBundle.class);

        if (trailBundle == null) {
            return false;
        }

        List<String> linkedPlaceIds = Arrays.asList(trailBundle.getPlaceIdsWithLinkedWaypoints());
        if (linkedPlaceIds.contains(placeBundle.getBundleId())) {
            return true;
        }

        if (placeBundle.getBadgeGroups() == null || trailBundle.getBadgeGroups() == null) {
            return false;
        }

        List<String> placeBadgeGroups = Arrays.asList(placeBundle.getBadgeGroups());
        String[] trailBadgeGroups = trailBundle.getBadgeGroups();

        for (String trailBadgeGroup : trailBadgeGroups) {
            if (placeBadgeGroups.contains(trailBadgeGroup)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Enters only the first place whose beacon id equals beaconId. The result of placeEntered is
     * dropped, so a beacon never renews the location request.
     */
    public void beaconTriggered(String beaconId) {
        Log.d("Beacon triggered in location service");
        if (mPlaces != null) {
            for (PageBundle place : mPlaces) {
                if (place.getBeaconId() == null) {
                    continue;
                }

                String placeBeaconId = place.getBeaconId();
                if (placeBeaconId != null && placeBeaconId.equals(beaconId)) {
                    placeEntered(place);
                    return;
                }
            }
        }
    }

    private void createNotification(PageBundle place) {
        // Shows the system notification for the place, then tells in-app listeners with
        // INTENT_PLACE_FOUND.
        NotificationHelper.INSTANCE.showPlaceVisitedNotification(
                this, place);

        // send an internal message too
        Intent intent = new Intent(INTENT_PLACE_FOUND);
        intent.putExtra(EXTRA_PLACE_NAME, place.getTitle());
        intent.putExtra(EXTRA_PLACE_ID, place.getBundleId());

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
