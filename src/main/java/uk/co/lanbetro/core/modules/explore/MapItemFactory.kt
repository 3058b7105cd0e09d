package uk.co.lanbetro.core.modules.explore

import com.google.android.gms.maps.model.LatLng
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * Builds the explore map's tracks and pins from trail and place bundles.
 */
class MapItemFactory {

    /**
     * The colour is kept as hex digits without "#"; a trail without its own colour takes the
     * theme's trail colour.
     */
    fun createTrack(trail: TrailBundle): Track {
        val color = trail.primaryColor?.trimStart('#')
            ?: String.format("%06X", 0xFFFFFF and Theme.getInstance().getColor("modules.map.trail_color"))
        val coordinates = trail.getTrackPoints()
            .filter { it.latitude != null && it.longitude != null }
            .map { LatLng(it.latitude, it.longitude) }
        return Track(trail.bundleId, color, coordinates, trail.badgeGroups?.toList() ?: emptyList())
    }

    /**
     * One pin per waypoint with coordinates. A waypoint linked to a place takes the place's id and
     * tags, so the pin leads to that place; others get an id made from the trail and index.
     */
    fun createWaypointPins(trail: TrailBundle, places: List<PageBundle>): List<WaypointPin> {
        return trail.getWayPoints().mapIndexedNotNull { index, waypoint ->
            val latitude = waypoint.latitude ?: return@mapIndexedNotNull null
            val longitude = waypoint.longitude ?: return@mapIndexedNotNull null
            val placeId = trail.getPlaceIdForWaypoint(index)?.takeIf { it.isNotEmpty() }
            val place = places.firstOrNull { it.bundleId == placeId }
            WaypointPin(
                placeId ?: "${trail.bundleId}-waypoint-$index",
                trail.bundleId,
                LatLng(latitude, longitude),
                place?.title ?: trail.getWaypointTitle(index) ?: "",
                place?.badgeGroups?.toList() ?: emptyList(),
                index
            )
        }
    }

    fun createPlacePins(places: List<PageBundle>): List<PlacePin> {
        return places.map {
            PlacePin(it.bundleId, it.latLonPoint, it.title ?: "", it.badgeGroups?.toList() ?: emptyList())
        }
    }
}
