/*
 * Receives taps on pins, taps on the map and named custom actions.
 */
package uk.co.lanbetro.core.modules.mapping

import com.google.android.gms.maps.model.LatLng

interface NuMapControllerListener {
    fun pinTapped(pin: NuPin)
    fun mapTapped(coordinate: LatLng)
    fun handleCustomAction(actionName: String)
}
