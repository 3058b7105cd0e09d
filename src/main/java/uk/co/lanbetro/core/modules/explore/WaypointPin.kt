/*
 * A Pin that also carries a trail identifier and an integer index.
 */
package uk.co.lanbetro.core.modules.explore

import com.google.android.gms.maps.model.LatLng

class WaypointPin(identifier: String, val trailId: String, coordinate: LatLng, title: String, tags: List<String>, val index: Int)
    : Pin(identifier, coordinate, title, tags) {

}
