/*
 * Holds a map marker's coordinates, title and summary, plus optional icon and icon type.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusMarker (
        val lat: Double,
        val lng: Double,
        val title: String,
        val summary: String,
        val icon: String? = null,
        val iconType:String? = null
)
