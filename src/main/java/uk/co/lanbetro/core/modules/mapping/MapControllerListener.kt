package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle

/**
 * Told by MapListController about row taps and about switching between the map and the list.
 */
interface MapControllerListener {
    fun onMapListDidSelectPlace(place: PageBundle)
    fun onMapListDidSelectWaypoint(waypoint: DefinedWaypoint)
    fun onListShown()
    fun onMapShow()
}
