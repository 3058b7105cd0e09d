package uk.co.lanbetro.core.cms

import com.google.gson.Gson
import org.json.JSONObject

/**
 * A `Translations` instance gives access to the localisation data of a bundle,
 * limited to one language (where each language has its own `Translations` instance).
 */
class Translations
(
    jsonString: String
)
{
    // Null when the string is not valid JSON or has no "data" object; every lookup then returns
    // null or an empty list.
    val json: JSONObject? = try {
        JSONObject(jsonString).getJSONObject("data")
    } catch (e: Exception) {
        null
    }

    /**
     @param key Key to lookup the string for.
     @return String (if translation exists) or null
     */
    fun getString(key: String): String? {
        val cleanKey = sanitiseKey(key)

        return if (json?.has(cleanKey) == true)
            json.getString(cleanKey)
        else null
    }

    /**
     @param key Key to lookup the strings for.
     @return BundleContentItems that could be decoded, or null if the key does not exist
     */
    fun getContentItems(key: String): List<BundleContentItem>? {
        val cleanKey = sanitiseKey(key)
        val gson = Gson()

        if (json?.has(cleanKey) == true) {
            val array = mutableListOf<BundleContentItem>()
            // getJSONArray throws if the value is not an array; only failures on single items are
            // caught below.
            val jsonArray = json.getJSONArray(cleanKey)

            (0 until jsonArray.length()).forEach { index ->
                try {
                    val jsonObject = jsonArray.getJSONObject(index)

                    val item = gson.fromJson(jsonObject.toString(), BundleContentItem::class.java)
                    array.add(item)
                }
                catch (e: Exception) {
                    // A bad item is skipped, so the result can be shorter than the JSON array, or
                    // empty but still non-null.
                    print("Unable to decode content item: $e")
                }
            }

            return array
        }

        return null
    }

    /**
     @param key Key to lookup the waypoints for.
     @return TrailWaypoint (if translation exists and can be decoded, otherwise empty collection)
     */
    fun trailWaypoints(key: String): List<TrailWaypoint> {
        val cleanKey = sanitiseKey(key)
        val waypoints = mutableListOf<TrailWaypoint>()

        if (json?.has(cleanKey) == true) {
            val jsonArray = json.getJSONArray(cleanKey)

            (0 until jsonArray.length()).forEach { index ->
                try {
                    val waypointInfo = jsonArray.getJSONObject(index)

                    // Entries missing either field are dropped without the log line.
                    if (waypointInfo.has("id") && waypointInfo.has("description")) {
                        val waypointId = waypointInfo.getString("id")
                        val waypointDescription = waypointInfo.getString("description")
                        val waypoint = TrailWaypoint(waypointId, waypointDescription)
                        waypoints.add(waypoint)
                    }
                }
                catch (e: Exception) {
                    print("Unable to decode waypoint item: $e")
                }
            }
        }

        return waypoints
    }

    /** (Private) helper method to construct cms keys from in-json keys correctly. */
    private fun sanitiseKey(key: String): String {
        var cleanKey = key

        // Strips the wrapper so "{$intro$}" becomes "intro"; keys without both markers are
        // returned unchanged.
        if (key.startsWith("{\$") && key.endsWith("\$}")) {
            cleanKey = key.substring(2, key.length - 2)
        }

        return cleanKey
    }
}
