/*
 * Lets a listener hear of each waypoint update, given as its PageBundle.
 */
package uk.co.lanbetro.core.modules.richcontent

import uk.co.lanbetro.core.model.PageBundle

interface WaypointBarListener {
    fun waypointUpdated(place: PageBundle)
}
