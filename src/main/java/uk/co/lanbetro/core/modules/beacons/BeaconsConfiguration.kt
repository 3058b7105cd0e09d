package uk.co.lanbetro.core.modules.beacons

import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * The beacons and beacon notifications of the downloaded beacon data (the "data" object that
 * BeaconDownloader caches):
 * {"beacons": [{"id", "uuid", "major"?, "minor"?, "monitor"?}], "notifications": [BeaconNotification]}
 * Empty until setupFromJSON runs.
 */
class BeaconsConfiguration {

    var beacons: List<Beacon> = listOf()
    var notifications: List<BeaconNotification> = listOf()

    fun setupFromJSON(json: JSONObject) {
        beacons = objects(json.optJSONArray("beacons")).map { data ->
            Beacon(data.getString("id"), data.getString("uuid")).apply {
                monitor = data.optBoolean("monitor", false)
                major = if (data.has("major") && !data.isNull("major")) data.getInt("major") else null
                minor = if (data.has("minor") && !data.isNull("minor")) data.getInt("minor") else null
            }
        }
        // Notifications without trigger rules are disabled, so they are left out.
        notifications = objects(json.optJSONArray("notifications")).map { BeaconNotification(it) }.filter { !it.error }
    }

    /**
     * Internal ids of the beacons matching a detected beacon.
     */
    fun beaconIdsMatching(proximityUUID: String, major: Int, minor: Int): List<String> =
        beacons.filter { it.isMatch(proximityUUID, major, minor) }.map { it.internalID }

    fun notificationsTriggeredBy(proximityUUID: String, major: Int, minor: Int, date: Date,
                                 distance: BeaconNotificationDistance): List<BeaconNotification> {
        val beaconIds = beaconIdsMatching(proximityUUID, major, minor)
        return notifications.filter { it.beaconID in beaconIds && it.dateAllowed(date) && it.distanceAllowed(distance) }
    }

    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) listOf() else (0 until array.length()).map { array.getJSONObject(it) }
}
