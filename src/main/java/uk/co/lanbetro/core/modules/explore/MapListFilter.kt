package uk.co.lanbetro.core.modules.explore

/**
 * Decides which pins and tracks of a data source are shown.
 */
interface MapListFilter {
    fun includeWaypointPin(pin: WaypointPin): Boolean
    fun includePlacePin(pin: PlacePin): Boolean
    fun includeTrack(track: Track): Boolean
}
