package uk.co.lanbetro.core.modules.explore

import com.google.android.gms.maps.model.LatLng

/**
 * A place shown on the explore map; the identifier is the place's bundle id.
 */
class PlacePin(identifier: String, coordinate: LatLng, title: String, tags: List<String>)
    : Pin(identifier, coordinate, title, tags)
