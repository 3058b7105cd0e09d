/*
 * Records device locations near a configured centre point, caches them in shared preferences and
 * sends them to the heatmap server. locationUpdate throttles samples to one per five minutes and
 * keeps those inside the radius. It then saves the whole cache as JSON and hands it to HeatmapApi;
 * a successful delivery clears the cache and saves it again. The cache is reloaded on
 * construction, and delivery is retried then if the cache is not empty. Recording depends on the
 * user setting, which falls back to the theme flag, and on all three centre settings being
 * present.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.location.Location
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import trikita.log.Log
import uk.co.lanbetro.core.theme.Theme

class HeatmapManager(context: Context) {
    companion object {
        private const val prefs = "HeatMapPrefs"
        private const val locationsPref = "locations"
        private const val enabledPref = "enabled"
        /**
         * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
         */
        private const val minTimeDiff = 1000 * 60 * 5

        private const val tag = "HeatmapManager"

        /**
         * Stores the user's choice only when the theme enables the heatmap module; otherwise the
         * call is logged and ignored.
         */
        fun setEnabled(context: Context, value: Boolean) {
            if (!Theme.getInstance()
                    .getBoolean("modules.heatmap.enabled")
            ) {
                Log.i("HeatmapAPI: Heatmap not enabled in app.json")
                return
            }
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(enabledPref, value)
                .apply()
        }

        /**
         * A stored user choice wins; until one is stored, the theme flag decides.
         */
        fun isEnabled(context: Context): Boolean {
            return if (context.getSharedPreferences(prefs, Context.MODE_PRIVATE).contains(enabledPref)) {
                context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
                    .getBoolean(enabledPref, false)
            } else {
                Theme.getInstance()
                    .getBoolean("modules.heatmap.enabled")
            }
        }
    }

    /// Member variables
    private val context = context.applicationContext
    private var deviceId = HeatMapDeviceId.load(context)
    private var lastLocationTime: Long? = null
    private var locationCache: MutableList<HeatmapLocation> = ArrayList()

    private val api: HeatmapApi
    private var centreLocation: Location? = null
    private var centreLocationRadius: Int? = null

    init {
        val theme = Theme.getInstance()
        val authUrl = theme.getString("modules.updater.auth_url")
        val key = theme.getString("modules.updater.key")
        val heatmapUrl = theme.getString("modules.updater.heatmap_url")

        api = HeatmapApi(
            context,
            key,
            authUrl,
            heatmapUrl,
            object : HeatmapApiListener {
                override fun heatmapDelivered(success: Boolean) {
                    if (success) {
                        Log.d("HeatmapAPI: Delivery attempt successful")
                        // The whole cache is cleared and the empty list is persisted, so delivered
                        // locations are not sent again.
                        locationCache.clear()
                        saveCachedLocation()
                    } else {
                        Log.d("HeatmapAPI: Delivery attempt failed")
                    }
                }
            })

        // Centre and radius are set only when all three keys exist; without them, locationUpdate
        // records nothing.
        if (theme.has("modules.heatmap.centre_latitude")
                && theme.has("modules.heatmap.centre_longitude")
                && theme.has("modules.heatmap.radius")) {
            val latitude = theme.getDouble("modules.heatmap.centre_latitude")
            val longitude = theme.getDouble("modules.heatmap.centre_longitude")
            val radius = theme.getInt("modules.heatmap.radius")
            val location = Location("fake")
            location.latitude = latitude
            location.longitude = longitude
            centreLocation = location
            centreLocationRadius = radius
        }

        loadCachedLocations()
    }

    fun locationUpdate(longitude: Double, latitude: Double) {
        if (!isEnabled(context)) {
            return
        }

        if (centreLocation == null) {
            return
        }

        if (centreLocationRadius == null) {
            return
        }

        val radius = centreLocationRadius!!
        val time = Date().time
        val last = lastLocationTime
        // Example: a sample recorded at minute 0 blocks updates until minute 5. The timestamp is
        // stored before the radius check, so a sample outside the radius also starts a new
        // five-minute wait.
        if (last == null || time - last >= minTimeDiff) {
            val location = Location("fake")
            location.latitude = latitude
            location.longitude = longitude
            lastLocationTime = time

            // distanceTo gives metres, so the radius setting is compared in metres.
            if (location.distanceTo(centreLocation!!) < radius) {
                Log.i(tag, "Adding location to heatmap cache")
                locationCache.add(HeatmapLocation(time, longitude, latitude))
                saveCachedLocation()
                tryDeliverLocations()
            }
        }
    }

    /// Private methods

    private fun tryDeliverLocations() {
        if (locationCache.isEmpty()) {
            // No locations
            return
        }
        Log.d("HeatmapAPI: Attempting to deliver ${locationCache.size} locations")
        // Every cached location goes into one delivery together with the device id.
        val delivery = HeatmapDelivery(deviceId.getDeviceId(context),
            locationCache.map { HeatmapLocationDelivery(it.date, it.lng, it.lat) })
        // This is set before start so that the step after authentication has something to send.
        api.delivery = delivery
        api.start()
    }

    private fun loadCachedLocations() {
        val prefs = context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
        val jsonLocations = prefs.getString(locationsPref, null)
        if (jsonLocations != null) {
            val gson = Gson()
            val typeToken = object : TypeToken<List<HeatmapLocation?>?>() {}.type
            try {
                locationCache = gson.fromJson<List<HeatmapLocation>>(jsonLocations, typeToken).toMutableList()
            } catch (ignored: Exception) {}
        }

        if (locationCache.size > 0) {
            // Entries are appended in time order, so the last one is the newest, and its time
            // resumes the five-minute throttle.
            lastLocationTime = locationCache.lastOrNull()?.date
            tryDeliverLocations()
        }
    }

    private fun saveCachedLocation() {
        val gson = Gson()
        // The full list is rewritten on each save.
        val locationsJson = gson.toJson(locationCache)
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE)
                .edit()
                .putString(locationsPref, locationsJson)
                .apply()
    }
}
