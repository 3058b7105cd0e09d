/*
 * Holder for one map track: identifier, colour string, coordinate list and tags.
 */
package uk.co.lanbetro.core.modules.explore

import com.google.android.gms.maps.model.LatLng

class Track(val identifier: String, val color: String, val coordinates: List<LatLng>, val tags: List<String>) {

}
