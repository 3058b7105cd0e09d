/*
 * Turns one TrailBundle into Trails/<bundleId>/<language>/metadata.json after createBundleFolders
 * has made the media folders, and returns their paths by PathType. Fields are copied one by one.
 * Nullable lists and maps become empty JSON values so their keys always appear, while other null
 * fields are left out, as org.json drops a key that is put with null. A JSONException stops at the
 * failing field, but the partial metadata is still written.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.TrailBundle

/**
 * Writes Trails/<bundleId>/<language>/metadata.json and makes the contents folders. The route
 * (trail.kml) and the icons are assets stored beside the metadata.
 */
class TrailBundleWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {
    val bundlesRootPath
        get() = "Trails"

    fun writeBundle(trail: TrailBundle): Map<PathType, String> {
        val basePath = "$bundlesRootPath/${trail.bundleId}"
        val enBasePath = "$basePath/$language"
        val paths = createBundleFolders(basePath, enBasePath)

        val json = JSONObject()
        try {
            json.put("title", trail.title)
            json.put("version", 1)
            json.put("order", trail.order)
            json.put("section", trail.section)
            json.put("description", trail.description)
            json.put("summary", trail.summary)
            json.put("distance", trail.distance)
            json.put("timeTaken", trail.timeTaken)
            json.put("latitude", trail.latitude)
            json.put("longitude", trail.longitude)
            json.put("onMap", trail.isIncludeInDefaultMap)
            json.put("badgeGroups", JSONArray(trail.badgeGroups?.toList() ?: emptyList<String>()))
            json.put("tour", JSONArray(trail.applicableContentThemeIds ?: emptyList<String>()))
            json.put("pin", trail.pin)
            json.put("mediaLibraryWaypointPinName", trail.mediaLibraryWaypointPinName)
            json.put("mediaLibraryTrailStartPinName", trail.mediaLibraryTrailStartPinName)
            json.put("primaryColor", trail.primaryColor)
            json.put("secondaryColor", trail.secondaryColor)
            json.put("bannerImageName", trail.bannerImageName)

            // Waypoint index to linked place bundle id, e.g. {"0": "place12"}
            val waypointPlaces = JSONObject()
            // Map keys are turned into strings because JSON object keys are strings; a null map
            // leaves the object empty.
            trail.waypointPlaceMap?.forEach { (index, placeId) -> waypointPlaces.put(index.toString(), placeId) }
            json.put("waypointPlaces", waypointPlaces)

            val waypoints = JSONArray()
            // Each waypoint becomes an object of its own; a null list writes an empty array.
            trail.definedWaypoints?.forEach { waypoint ->
                waypoints.put(JSONObject().apply {
                    put("name", waypoint.name)
                    put("summary", waypoint.summary)
                    put("latitude", waypoint.latitude)
                    put("longitude", waypoint.longitude)
                    put("placeBundleId", waypoint.placeBundleId)
                })
            }
            json.put("waypoints", waypoints)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // This runs even after a JSONException, so a partial object can end up on disk.
        fileManager.writeToFile(json, "$enBasePath/metadata.json")

        // The map holds the folder for each PathType, including contents/images and the other
        // media folders made above.
        return paths
    }
}
