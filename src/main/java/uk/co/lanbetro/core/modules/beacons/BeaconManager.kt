/*
 * Keeps one process-wide beacon service that downloads a beacon configuration, monitors its
 * regions with the Estimote SDK, and turns monitoring and ranging events into local notifications
 * and a "current place". setup must run first, since it fills the lateinit context, SDK manager
 * and downloader; updateAndStart then replaces the configuration and calls startMonitoring.
 * Entering a region adds a range request, and each ranging result reaches detectedBeaconsUpdated.
 * That method drops expired requests, fires matching notifications and place alerts, updates
 * currentPlaceId and currentPlaceRegion, and calls request callbacks. Repeat firing is limited by
 * timestamps kept in private SharedPreferences, and place changes are announced with
 * LocalBroadcastManager.
 */
package uk.co.lanbetro.core.modules.beacons

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon as EstimoteBeacon
import com.estimote.coresdk.service.BeaconManager as EstimoteBeaconManager

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import trikita.log.Log

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.cms.BeaconDownloader
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.buildIntentFromUrl

object BeaconManager {

    private const val PREFS = "beacons"
    private const val PREF_NOTIFICATION_TRIGGER_PREFIX = "trigger_notif_"
    private const val PREF_PLACE_TRIGGER_PREFIX = "trigger_place_"
    /**
     * Beacon notifications and place alerts use different fixed ids, so neither replaces the
     * other, while a newer alert of the same kind replaces the older one.
     */
    private const val NOTIFY_NOTIFICATION_ID = 2
    private const val NOTIFY_PLACE_ID = 3

    /**
     * 10 s in milliseconds: how long a non-constant range request lives.
     */
    private const val MAX_RANGING_TIME = 10 * 1000
    /**
     * Default of 2 min (120000 ms), used only when the theme has no min_place_trigger_interval.
     */
    private const val MIN_PLACE_TRIGGER_INTERVAL = 2 * 60 * 1000

    /**
     * Set only by setup; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Both action names are built from the SDK class's simple name. They are sent through
     * LocalBroadcastManager, so only receivers in this process hear them.
     */
    val BROADCAST_CURRENT_PLACE_CHANGED = EstimoteBeaconManager::class.java.simpleName + "_CURRENT_PLACE_CHANGED"
    val BROADCAST_BEACONS_READY = EstimoteBeaconManager::class.java.simpleName + "_BEACONS_READY"
    private val TAG = BeaconManager::class.java.simpleName
    var configuration = BeaconsConfiguration()
    /**
     * Several requests may share one region; a region keeps being ranged while any request for it
     * remains.
     */
    private val rangeRequests: MutableList<BeaconRangeRequest> = mutableListOf()
    private lateinit var estimoteManager: EstimoteBeaconManager
    /**
     * Regions that startRanging has been called on, so that each region is started only once
     * however many requests it has.
     */
    private val currentRangedRegions: MutableList<BeaconRegion> = mutableListOf()
    internal lateinit var beaconDownloader: BeaconDownloader
    /**
     * Holds the internal ids that name the monitored regions, so the next startMonitoring can stop
     * exactly those.
     */
    private var currentRegionsBeingMonitored: List<String>? = null
    var constantRanging = false
    private var rangingStarted: Date? = null
    /**
     * Bundle id of the place found by the latest non-empty scan, or null.
     */
    var currentPlaceId: String? = null
    var currentPlaceRegion: BeaconRegion? = null

    fun setup(aContext: Context) {
        Log.d(TAG, "Initialising BeaconManager")
        context = aContext
        estimoteManager = EstimoteBeaconManager(aContext)

        val instance = Theme.getInstance().getString("modules.updater.instance")
        val key = Theme.getInstance().getString("modules.updater.key")
        val authURL = Theme.getInstance().getString("modules.updater.auth_url")
        val beaconURL = Theme.getInstance().getString("modules.updater.beacon_url")
        // The four theme strings are read once here; a later theme change needs another setup
        // call.
        beaconDownloader = BeaconDownloader(context, instance, key, authURL, beaconURL)
        estimoteManager.setMonitoringListener(object : EstimoteBeaconManager.BeaconMonitoringListener {
            // Each entry adds a new request, even if the region is already being ranged;
            // addRangeRequest starts ranging for the region only once.
            override fun onEnteredRegion(region: BeaconRegion?, beacons: List<EstimoteBeacon>?) {
                Log.d(TAG, "Entered region $region")
                // Ranging for a short while gives the distances that notifications and places use.
                region?.let { addRangeRequest(BeaconRangeRequest(it, false)) }
            }

            // Exit notifications fire here without ranging, so only EXIT-distance notifications
            // bound to this region's beacon are considered, with the same repeat limit as ranged
            // ones.
            override fun onExitedRegion(region: BeaconRegion?) {
                Log.d(TAG, "Exited region $region")
                // Monitored regions are named by the beacon's internal id.
                configuration.notifications.filter {
                    it.beaconID == region?.identifier && it.dateAllowed(Date()) &&
                            it.distanceAllowed(BeaconNotificationDistance.EXIT) && !notificationTriggeredRecently(it)
                }.forEach { recordNotificationFired(it); triggerNotification(it) }
            }
        })
        // Results from every ranged region arrive here, with the region they belong to.
        estimoteManager.setRangingListener { region, beacons -> this.detectedBeaconsUpdated(region, beacons) }
    }

    fun startMonitoring() {
        // Disconnecting first lets repeated calls start from a fresh connection; clearing the
        // ranged list means the next addRangeRequest will call startRanging again. rangeRequests
        // is left as it is, and its entries still expire on time.
        estimoteManager.disconnect()
        currentRangedRegions.clear()
        estimoteManager.connect {
            Log.d(TAG, "Connected to Estimote manager")

            // Stop monitoring previous regions.
            currentRegionsBeingMonitored?.forEach {
                estimoteManager.stopMonitoring(it)
            }

            // Start monitoring new regions.
            val monitorableRegions = configuration.beacons.filter { it.monitor }
            // UUID.fromString throws IllegalArgumentException on a malformed proximityUUID, which
            // ends this callback before later regions are started or the id list is saved.
            val regions = monitorableRegions.map {
                BeaconRegion(it.internalID, UUID.fromString(it.proximityUUID), it.major, it.minor)
            }
            regions.forEach {
                estimoteManager.startMonitoring(it)
                Log.d(TAG, "Monitoring ${it.proximityUUID}, ${it.major}, ${it.minor}")
            }
            // Saved only after all regions have started, to be stopped on the next call.
            currentRegionsBeingMonitored = monitorableRegions.map { it.internalID }
            Log.d(TAG, "Now monitoring ${currentRegionsBeingMonitored!!.count()} regions")
        }
    }

    fun updateAndStart() {
        Log.d(TAG, "Attempting to update beacons")
        // The callback ignores its argument. If no configuration can be built, the old one is
        // kept, yet monitoring still restarts and BEACONS_READY is still sent.
        beaconDownloader.update { _ ->
            beaconDownloader.createBeaconConfiguration()?.let { configuration = it }
            startMonitoring()
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_BEACONS_READY))
        }
    }

    fun detectedBeaconsUpdated(region: BeaconRegion?, currentDetectedBeacons: List<EstimoteBeacon>?) {
        // Clear all short-term requests that have expired.
        val now = System.currentTimeMillis()
        // Requests with constantRanging never expire; other requests expire 10 s after they
        // started.
        val expired = rangeRequests.filter { !it.constantRanging && now - it.started.time > MAX_RANGING_TIME }
        val matchingRegions = expired.map { it.region }.toSet()
        rangeRequests.removeAll(expired)
        // A region stops ranging only if no request of any kind is left for it.
        stopRangingForRegionsIfDeleted(matchingRegions)

        // The place is cleared only when the empty region is the one that set it; an empty scan of
        // any other region keeps the current place.
        if (currentDetectedBeacons == null || currentDetectedBeacons.count() == 0) {
            // Could not find any beacons.
            if (region == currentPlaceRegion) {
                Log.d(TAG, "No longer in $currentPlaceId")
                currentPlaceId = null
                currentPlaceRegion = null
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
            }
            Log.d(TAG, "Ranging returned no beacons")
            // Listeners also hear when nothing is in range.
            rangeRequests.filter { it.region == region }.forEach { it.requestCallback?.invoke(listOf(), it.region) }

            // Returning here leaves notifications and currentPlaceId untouched for this scan.
            return
        }

        Log.d(TAG, "Ranging returned beacons")

        // We have detected some beacons.
        // Trigger any relevant notifications.
        var placeIdTriggered = false
        var currentPlace: String? = null
        var regionPlaceTriggered: BeaconRegion? = null
        val currentDate = Date()
        currentDetectedBeacons.forEach {
            // Each beacon's proximity becomes a notification distance; any value other than the
            // three named ones counts as ENTER.
            val proximity = RegionUtils.computeProximity(it)
            val distance = when (proximity) {
                Proximity.IMMEDIATE -> BeaconNotificationDistance.IMMEDIATE
                Proximity.NEAR -> BeaconNotificationDistance.NEAR
                Proximity.FAR -> BeaconNotificationDistance.FAR
                else -> BeaconNotificationDistance.ENTER
            }
            val notifications = configuration.notificationsTriggeredBy(it.proximityUUID.toString(), it.major,
                    it.minor, currentDate, distance)
            Log.d(TAG, "Found beacon ${it.proximityUUID}, ${it.major}, ${it.minor} - " +
                    "with distance $distance, matching ${notifications.count()} notifications")
            // The time is recorded before triggering, so a notification counts as fired even when
            // triggerNotification returns early on a bad URL.
            val notificationsToTrigger = notifications.filter { n -> !notificationTriggeredRecently(n) }
            notificationsToTrigger.forEach { n ->
                recordNotificationFired(n)
                triggerNotification(n)
            }

            // Only one place can be triggered.
            if (!placeIdTriggered) {
                val placePage = placeTriggeredByBeacon(it.proximityUUID.toString(), it.major, it.minor)
                if (placePage != null) {
                    if (currentPlace == null) {
                        currentPlace = placePage.bundleId
                        // The broadcast goes out before currentPlaceId is reassigned below.
                        if (currentPlaceId != currentPlace) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
                        }
                        regionPlaceTriggered = region
                    }
                    // The repeat limit is checked per place bundle, not per beacon.
                    if (!placeTriggeredRecently(placePage)) {
                        Log.d(TAG, "Triggering notification for place ${placePage.title}")
                        triggerPlace(placePage)
                        recordPlaceFired(placePage)
                        placeIdTriggered = true
                    }
                }
            }
        }
        // This is reassigned on every non-empty scan, so a scan with no place-bound beacon sets it
        // to null, and listeners hear of that change too. currentPlaceRegion is only replaced when
        // a place was found.
        if (currentPlace == null && currentPlaceId != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_CURRENT_PLACE_CHANGED))
        }
        currentPlaceId = currentPlace
        if (currentPlace != null) {
            currentPlaceRegion = regionPlaceTriggered
        }
        Log.d(TAG, "Setting current place to $currentPlace")

        // Trigger any relevant callbacks.
        rangeRequests.forEach {
            if (it.region == region) {
                if (it.requestCallback != null) {
                    it.requestCallback?.invoke(currentDetectedBeacons, region)
                }
            }
        }
    }

    private fun placeTriggeredRecently(place: PageBundle): Boolean {
        // A missing key reads as 0, the epoch, so a place that never fired is never treated as
        // recent.
        val lastDateMillis = preferences().getLong(placePrefKey(place), 0)
        val lastDate = Date(lastDateMillis)
        // Check interval has passed.
        val interval = if (Theme.getInstance().has("modules.beacons.min_place_trigger_interval"))
            // The theme value is in seconds. Example: 60 gives 60000 ms, so a place last fired 30
            // s ago counts as recent.
            1000 * Theme.getInstance().getInt("modules.beacons.min_place_trigger_interval")
        else
            MIN_PLACE_TRIGGER_INTERVAL

        return System.currentTimeMillis() - lastDate.time < interval
    }

    private fun notificationTriggeredRecently(notification: BeaconNotification): Boolean {
        val lastDateMillis = preferences().getLong(notificationPrefKey(notification), 0)
        val lastDate = Date(lastDateMillis)
        val sameDay: Boolean

        // With the theme flag set, the window is 300 s. Without it, the window is the calendar day
        // in the device's default time zone, so a notification fired at 23:59 may fire again at
        // 00:01.
        if (Theme.getInstance().getBoolean("modules.beacons.allow_trigger_every_5_mins")) {
            sameDay = (Date().time - lastDate.time) / 1000 < 300
        } else {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sameDay = dateFormat.format(lastDate) == dateFormat.format(Date())
            if (sameDay)
                Log.d(TAG, "Notification ${notification.notificationID} already fired today")
            else
                Log.d(TAG, "Notification ${notification.notificationID} not fired today")
        }
        return sameDay
    }

    private fun recordNotificationFired(notification: BeaconNotification) {
        // apply writes in the background; the in-memory value is already updated for the next
        // read.
        preferences().edit().putLong(notificationPrefKey(notification), System.currentTimeMillis()).apply()
    }

    private fun recordPlaceFired(page: PageBundle) {
        preferences().edit().putLong(placePrefKey(page), System.currentTimeMillis()).apply()
    }

    private fun triggerNotification(notification: BeaconNotification) {
        Log.d(TAG, "Triggered notification ${notification.notificationID}")
        // A malformed URL or a URL that gives no intent shows nothing, yet the fire time was
        // already recorded by the caller.
        val url = try {
            URI.create(notification.url)
        } catch (t: Throwable) {
            return
        }
        val intent = buildIntentFromUrl(context, url, null) ?: return

        val builder = NotificationCompat.Builder(context, channelId())
                .setSmallIcon(R.drawable.ic_place_notification)
                .setContentTitle(Theme.getInstance().getString("modules.beacons.notification_title"))
                .setContentText(notification.message)
                .setSound(Uri.parse("android.resource://${context.packageName}/${R.raw.beep}"))
        val stackBuilder: TaskStackBuilder = TaskStackBuilder.create(context)
        // The parent stack means Back from the opened screen goes to PlaceActivity's parents, not
        // out of the app.
        stackBuilder.addParentStack(PlaceActivity::class.java)
        stackBuilder.addNextIntent(intent)
        // On Android 12 (S) and later a PendingIntent must state its mutability, so FLAG_IMMUTABLE
        // is added there to FLAG_UPDATE_CURRENT.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        // Request code 0 with FLAG_UPDATE_CURRENT means that an earlier matching PendingIntent has
        // its extras replaced rather than a new one being made.
        val resultPendingIntent: PendingIntent? = stackBuilder.getPendingIntent(0, flag)
        builder.setContentIntent(resultPendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFY_NOTIFICATION_ID, builder.build())
    }

    private fun triggerPlace(place: PageBundle) {
        Log.d(TAG, "Triggered place ${place.bundleId}")
        // Places always open through this URL, and the extra lets the page tell that it was
        // reached from a beacon alert.
        val url = URI.create("wt://place/${place.bundleId}")
        val intent = buildIntentFromUrl(context, url, null) ?: return
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON", true)

        val builder = NotificationCompat.Builder(context, channelId())
                .setSmallIcon(R.drawable.ic_place_notification)
                .setContentTitle(Theme.getInstance().getString("modules.beacons.place_title"))
                .setContentText(String.format(Theme.getInstance().getString("modules.beacons.place_message"), place.title))
                .setSound(Uri.parse("android.resource://${context.packageName}/${R.raw.beep}"))
        val stackBuilder: TaskStackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(PlaceActivity::class.java)
        stackBuilder.addNextIntent(intent)
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        val resultPendingIntent: PendingIntent? = stackBuilder.getPendingIntent(0, flag)
        builder.setContentIntent(resultPendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(NOTIFY_PLACE_ID, builder.build())
    }

    private fun placeTriggeredByBeacon(proximityUUID: String, major: Int, minor: Int): PageBundle? {
        // First determine the beacon ID.
        val beaconID = configuration.beaconIdsMatching(proximityUUID, major, minor).firstOrNull() ?: return null

        // Find a place with this beacon ID.
        val allPlaces = LanbeTroBundleManager.getBundles(context, "PageBundles", "place",
                PageBundle::class.java)

        return allPlaces.firstOrNull { it.beaconId == beaconID }
    }

    fun addRangeRequest(request: BeaconRangeRequest) {
        // Duplicate requests are kept; each must be removed on its own before the region stops
        // ranging.
        rangeRequests.add(request)
        if (!currentRangedRegions.contains(request.region)) {
            currentRangedRegions.add(request.region)
            estimoteManager.startRanging(request.region)
            Log.d(TAG, "Start ranging ${request.region}")
        }
    }

    fun removeRangeRequest(request: BeaconRangeRequest) {
        // remove drops only the first equal request, so an identical duplicate keeps the region
        // ranged.
        rangeRequests.remove(request)
        val potentialRegions = setOf(request.region)
        stopRangingForRegionsIfDeleted(potentialRegions)
    }

    private fun stopRangingForRegionsIfDeleted(potentialRegionsToStopRanging: Set<BeaconRegion>) {
        potentialRegionsToStopRanging.forEach { region ->
            if (rangeRequests.none { it.region == region }) {
                estimoteManager.stopRanging(region)
                currentRangedRegions.remove(region)
                Log.d(TAG, "Stop ranging $region")
            }
        }
    }

    private fun notificationPrefKey(notification: BeaconNotification): String {
        // The prefix already ends in an underscore and the template adds another, giving keys such
        // as trigger_notif__42. Changing this format would make every notification look as if it
        // had never fired.
        return "${PREF_NOTIFICATION_TRIGGER_PREFIX}_${notification.notificationID}"
    }

    private fun placePrefKey(place: PageBundle): String {
        // Built like the notification key, with the bundle id.
        return "${PREF_PLACE_TRIGGER_PREFIX}_${place.bundleId}"
    }

    private fun preferences() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * From Android O a notification is shown only on a channel.
     */
    private fun channelId() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        /**
         * Below O the empty id is passed to NotificationCompat.Builder.
         */
        NotificationHelper.createNotificationChannel(context, "beacons") else ""
}
