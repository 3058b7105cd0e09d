/*
 * Keeps a Google map's camera following the user's location and compass bearing, within limits
 * read from the theme and saved preferences. Location fixes arrive through locationUpdated and
 * bearing changes through bearingUpdated. Both feed scheduleMapUpdate, which only stores the next
 * camera update. A main-thread handler loop applies that pending update every two seconds, so the
 * camera moves at most once per tick and only the latest update is applied. When an accurate fix
 * is farther than the theme's minimum distance from every tracked place or route waypoint,
 * centering is skipped and rotation resets to north.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.services.LocationHelper
import uk.co.lanbetro.core.theme.Theme

class MapRotationHelper(private val map: GoogleMap,
                        context: Context,
                        private val listener: MapRotationListener) : LocationHelper.LocationHelperDelegate, BearingHelper.Listener
{
    // Guards startUpdating and stopUpdating so neither connects or disconnects twice, and also
    // gates the handler loop.
    private var started: Boolean = false
    // Set only from accurate fixes, so an inaccurate fix leaves the previous answer in place.
    private var nearEnoughToKnownLocation = false
    private val context: Context = context.applicationContext
    private val locationHelper: LocationHelper = LocationHelper(context, this)
    private val bearingHelper: BearingHelper = BearingHelper()
    private var rotationEnabled: Boolean = false
    private var centeringEnabled: Boolean = false
    // Pending camera move written by scheduleMapUpdate and taken by the handler tick; a newer one
    // replaces one not yet applied.
    private var nextCameraUpdate: CameraUpdate? = null
    // Latest fix whatever its accuracy, so bearing updates can work from it.
    private var lastLocation: Location? = null
    private var locationsToTrack: List<LatLng> = emptyList()
    // Null means no distance limit.
    private var locationMinDistance: Float? = null
    // Accuracy radius in metres that a fix must not exceed to count; restoreSettings replaces this
    // default with the theme value.
    private var locationMinAccuracy: Float = 15f

    private val theme = Theme.getInstance()
    // Main-looper handler, so the periodic camera animation runs on the UI thread as map calls
    // require.
    private val handler = Handler(Looper.getMainLooper())

    // Runs after the fields above are initialised, since restoreSettings reads context and theme.
    init {
        restoreSettings()
    }

    // Reposts itself after each run, so the loop continues until stopUpdating removes it or
    // started turns false.
    private val mapUpdateCallback: Runnable = Runnable {
        if (started) {
            val cameraUpdate = nextCameraUpdate
            // Cleared before animating so the same update is not replayed on the next tick.
            nextCameraUpdate = null
            if (cameraUpdate != null) {
                map.animateCamera(cameraUpdate)
            }
            scheduleMapUpdateCall()
        }
    }

    // Replaces the tracked set with every page point plus every route waypoint; pages without a
    // point are dropped, and null arguments add nothing.
    fun usePlacesToTrack(places: List<PageBundle>?, route: TrailBundle?) {
        val locations = (places ?: emptyList())
            .mapNotNull {
                it.getLatLonPoint()
            }
            .toMutableList()

        locations += ((route?.getWayPoints()) ?: emptyList())
            .mapNotNull {
                LatLng(it.latitude, it.longitude)
            }
            .toMutableList()

        locationsToTrack = locations
    }

    private fun saveSettings() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(ROTATION_ENABLED_PREF, rotationEnabled)
            .putBoolean(CENTERING_ENABLED_PREF, centeringEnabled)
            .apply()
    }

    // Returns true only when this call starts updating, and false if already running or location
    // access is not authorised.
    fun startUpdating(): Boolean {
        if (started) {
            return false
        }

        if (!locationHelper.isAuthorised()) {
            return false
        }

        started = true

        // The bearing helper runs only with rotation on, and the camera loop only with rotation or
        // centering on; location fixes are taken either way.
        if (rotationEnabled) {
            bearingHelper.start(context, this)
        }

        locationHelper.connect()

        if (rotationEnabled || centeringEnabled) {
            handler.postDelayed(mapUpdateCallback, MAP_UPDATE_FREQ)
        }

        return true
    }

    fun stopUpdating() {
        if (!started) {
            return
        }
        handler.removeCallbacks(mapUpdateCallback)
        locationHelper.disconnect()
        bearingHelper.stop()
        started = false
    }

    fun setRotationEnabled(enabled: Boolean) {
        rotationEnabled = enabled
        saveSettings()
        // Restarting applies the new flag to the bearing helper and the loop; it also starts
        // updating if updating was stopped.
        stopUpdating()
        startUpdating()
    }

    fun setCenteringEnabled(enabled: Boolean) {
        centeringEnabled = enabled
        // Without a last fix, bearingUpdated does nothing until the next fix arrives.
        if (!enabled) {
            lastLocation = null
        }
        saveSettings()
        stopUpdating()
        startUpdating()
    }

    fun isAutoCenteringEnabled(): Boolean {
        return centeringEnabled
    }

    fun isAutoRotationEnabled(): Boolean {
        return rotationEnabled
    }

    fun isLocationNearEnoughToKnownLocation(): Boolean {
        val minDistance = locationMinDistance
        // A missing or zero distance means any position counts as near.
        return minDistance == null || minDistance == 0f || nearEnoughToKnownLocation
    }

    // True when no minimum distance applies or the coordinate lies within it of any tracked location.
    private fun locationNearEnough(coordinate: LatLng): Boolean {
        val minDistance = locationMinDistance ?: return true
        val distance = floatArrayOf(0.0f)
        // An empty tracked list or a non-positive limit also counts as near; with a 500 metre
        // limit and a place 300 metres away, the result is true.
        if (minDistance > 0.0 && locationsToTrack.isNotEmpty()) {
            for (location in locationsToTrack) {
                Location.distanceBetween(location.latitude, location.longitude, coordinate.latitude, coordinate.longitude, distance)
                if (distance[0] <= minDistance) {
                    return true
                }
            }
            return false
        }

        return true
    }

    private fun restoreSettings() {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        rotationEnabled = prefs.getBoolean(ROTATION_ENABLED_PREF, theme.getBoolean("modules.map.auto_rotation_default_on"))
        centeringEnabled = prefs.getBoolean(CENTERING_ENABLED_PREF, theme.getBoolean("modules.map.auto_centering_default_on"))

        locationMinDistance = theme.getFloat("modules.map.auto_rotation_centering_min_distance")
        locationMinAccuracy = theme.getFloat("modules.map.auto_rotation_centering_min_accuracy")
    }

    override fun onLocationHelperConnected() {

    }

    override fun locationUpdated(location: Location?): Boolean {
        if (location == null) {
            return true
        }
        // Stored before the accuracy check so rotation can use even a rough fix.
        lastLocation = location

        // A fix with no accuracy, or one of 20 metres against a 15 metre limit, stops here.
        if (!(location.hasAccuracy() && location.accuracy <= locationMinAccuracy)) {
            return true
        }

        val coordinate = LatLng(location.latitude, location.longitude)
        nearEnoughToKnownLocation = locationNearEnough(coordinate)

        if (centeringEnabled) {
            if (nearEnoughToKnownLocation) {
                scheduleMapUpdate(null, coordinate)
            } else {
                // Called on every accurate fix while out of range and centering is on.
                listener.rotationDisabledAsUserTooFarAway()
            }
        }

        return true
    }

    override fun userDeniedAccessToLocation() {

    }

    override fun bearingUpdated() {
        val location = lastLocation ?: return

        if (!rotationEnabled) {
            return
        }

        // When near, the map rotates to the helper's bearing, skipping if there is none; when far,
        // it resets to north only while the map is not already there.
        if (nearEnoughToKnownLocation) {
            val bearing = bearingHelper.bearing(location) ?: return
            scheduleMapUpdate(bearing.toFloat(), null)
        } else if (map.cameraPosition.bearing != 0f) {
            // Reset the rotation while the user is too far from the tracked locations.
            scheduleMapUpdate(0f, null)
        }
    }

    private fun scheduleMapUpdate(bearing: Float?, coordinate: LatLng?) {
        if (bearing == null && coordinate == null) {
            return
        }

        // Starts from the current camera so zoom and tilt are kept.
        val builder = CameraPosition.builder(map.cameraPosition)

        if (bearing != null) {
            builder.bearing(bearing)
        }

        // With only a bearing, centering still targets the last fix, so replacing a pending update
        // does not lose the centre.
        val location = coordinate ?: if (centeringEnabled) {
            lastLocation?.let { LatLng(it.latitude, it.longitude) }
        } else {
            null
        }

        // A target outside the tracked range leaves the camera centre unchanged.
        if (location != null && locationNearEnough(location)) {
            builder.target(location)
        }

        nextCameraUpdate = CameraUpdateFactory.newCameraPosition(builder.build())
    }

    private fun scheduleMapUpdateCall() {
        handler.postDelayed(mapUpdateCallback, MAP_UPDATE_FREQ)
    }

    companion object {
        /**
         * Preferences file and keys for the two saved flags, and 2000 ms between camera ticks.
         */
        private const val PREFS = "MapRotationHelper"

        private const val ROTATION_ENABLED_PREF = "MapRotationHelper.rotationEnabled"
        private const val CENTERING_ENABLED_PREF = "MapRotationHelper.centeringEnabled"

        private const val MAP_UPDATE_FREQ = 2000L
    }
}
