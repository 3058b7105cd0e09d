package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.location.Location
import uk.co.lanbetro.core.model.TrailBundle

class WaypointCalculator {
    /**
     * Null when the user location is unknown or no distance can be worked out.
     */
    fun distanceAsString(context: Context, trail: TrailBundle, userLocation: Location?, index: Int): String? {
        userLocation?.let {
            calculateDistance(trail, userLocation, index)?.let { distance ->
                return Distance(distance).toStringUsingDefaultUnitSystem(context)
            }
        }
        return null
    }

    /**
     * Determine approximate distance to a waypoint along the trail from the current user position. This is calculated using the trail
     * points only so is not completely accurate.
     *
     * @param trail        The trail the waypoint is on
     * @param userLocation Location of the user
     * @param index        Index of the waypoint in the array
     * @return Distance to waypoint along the trail line
     */
    private fun calculateDistance(trail: TrailBundle, userLocation: Location, index: Int): Double? {

        // get track points from trail
        val waypoints = trail.getTrackPoints()
        // Without track points there is no line to measure along.
        if (waypoints.isEmpty()) {
            return null
        }

        // find waypoint from index
        val waypoint = trail.getWayPoints().getOrNull(index) ?: return null

        // create locations for waypoint
        val waypointLocation = Location("FAKE")
        waypointLocation.latitude = waypoint.latitude
        waypointLocation.longitude = waypoint.longitude

        // work out nearest location to waypoint on trail
        val locations: MutableList<Location> = ArrayList(waypoints.size)
        for (trackPoint in waypoints) {
            val location = Location("FAKE")
            location.latitude = trackPoint.latitude
            location.longitude = trackPoint.longitude
            locations.add(location)
        }
        // The user and the waypoint are each matched to their nearest track point, so the result
        // runs between those points, not from the exact positions.
        val nearestPointToUser = locations.sortedWith { lhs, rhs ->
            userLocation.distanceTo(lhs).compareTo(userLocation.distanceTo(rhs))
        }.firstOrNull() ?: return null
        val nearestPointToWaypoint = locations.sortedWith { lhs, rhs ->
            waypointLocation.distanceTo(lhs).compareTo(waypointLocation.distanceTo(rhs))
        }.firstOrNull() ?: return null

        // Get index on trail for nearest points
        val userTrailIndex = locations.indexOfFirst { location -> location == nearestPointToUser }
        val wayPointTrailIndex = locations.indexOfFirst { location -> location == nearestPointToWaypoint }

        // Sum distances along line between these points
        if (userTrailIndex != -1 && wayPointTrailIndex != -1) {
            var distance = 0.0
            // min and max give the same sum whether the waypoint lies ahead of or behind the user.
            // E.g. user nearest index 7, waypoint nearest 3: subList(3, 8) covers points 3..7 and
            // sums the four segments between them. Equal indices give 0.
            val startIndex = Math.min(userTrailIndex, wayPointTrailIndex)
            val endIndex = Math.max(userTrailIndex, wayPointTrailIndex)
            var previousLocation: Location? = null
            val selectedLocations: List<Location> = locations.subList(startIndex, endIndex + 1)
            for (location in selectedLocations) {
                previousLocation?.run {
                    // The first point has no predecessor, so it adds nothing.
                    distance += distanceTo(location).toDouble()
                }
                previousLocation = location
            }
            return distance
        }
        return null
    }
}
