/*
 * One map marker: position, icon, anchor, stacking order, title, snippet, and a payload returned
 * when tapped.
 */
package uk.co.lanbetro.core.modules.mapping

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng

class NuPin(val coordinate: LatLng, val image: BitmapDescriptor, val anchor: Pair<Float, Float>, val zIndex: Float, val label: String, val tag: String, val data: Any)
