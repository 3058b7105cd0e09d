/*
 * Declares what the explore map and list read from one source: the visible pins and tracks, their
 * marker images, the bundles behind pins, the place at a location and the primary trail.
 */
package uk.co.lanbetro.core.modules.explore

import android.content.Context
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle

/**
 * What the explore map and list show, and the bundles behind each pin.
 */
interface MapListDataSource {
    fun visibleWaypointPins(): List<WaypointPin>
    fun visiblePlacePins(): List<PlacePin>
    fun visibleTracks(): List<Track>
    /**
     * A context is passed in to build marker bitmaps, and a null image is allowed.
     */
    fun imageForWaypointPin(context: Context, waypoint: WaypointPin): BitmapDescriptor?
    fun imageForPlacePin(context: Context, place: PlacePin): BitmapDescriptor?
    fun placeBundle(pin: Pin): PageBundle?
    fun trailBundle(pin: WaypointPin): TrailBundle?
    fun currentPlace(location: LatLng): PageBundle?
    fun primaryTrail(): TrailBundle?
}
