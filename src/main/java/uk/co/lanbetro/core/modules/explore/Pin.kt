/*
 * Open holder for one map point: identifier, position, title and tags.
 */
package uk.co.lanbetro.core.modules.explore

import com.google.android.gms.maps.model.LatLng

open class Pin(
    val identifier: String,
    val coordinate: LatLng,
    val title: String,
    val tags: List<String>
) {

}
