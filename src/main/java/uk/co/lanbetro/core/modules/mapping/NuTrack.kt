/*
 * A polyline: color, width in dp, points, stacking order and a payload.
 */
package uk.co.lanbetro.core.modules.mapping

import com.google.android.gms.maps.model.LatLng

class NuTrack(val color: Int, val width: Float, val coordinates: List<LatLng>, val zIndex: Float, val data: Any?)
