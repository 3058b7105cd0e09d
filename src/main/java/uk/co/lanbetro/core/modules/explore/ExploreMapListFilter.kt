/*
 * Filters the explore map and list by tag: any waypoint pin, place pin or track tagged "_hidden"
 * is left out, and everything else is kept.
 */
package uk.co.lanbetro.core.modules.explore

/**
 * Shows everything except items tagged "_hidden".
 */
class ExploreMapListFilter : MapListFilter {
    override fun includeWaypointPin(pin: WaypointPin): Boolean = !pin.tags.contains(HIDDEN_TAG)

    override fun includePlacePin(pin: PlacePin): Boolean = !pin.tags.contains(HIDDEN_TAG)

    override fun includeTrack(track: Track): Boolean = !track.tags.contains(HIDDEN_TAG)

    companion object {
        private const val HIDDEN_TAG = "_hidden"
    }
}
