/*
 * Holds the map's display settings, each starting with a default, and builds them from a Theme.
 * fromTheme makes a default instance and overwrites five settings from the theme's map keys:
 * whether waypoints use the place pin, both waypoint pin image names, the waypoint text offset and
 * the track width. Every other setting keeps its default.
 */
package uk.co.lanbetro.core.modules.explore

import uk.co.lanbetro.core.theme.Theme

class MapStyle {

    var usePlacePinImageForWaypoint: Boolean = false

    var waypointPinImageName: String? = "map_waypoint_pin"

    var placePinImageName: String? = "map_pin_default"

    var completedWaypointPinImageName: String? = null

    var zoomToBoundsInsets: List<Float> = listOf(32f, 32f, 32f, 32f)

    /**
     * Waypoint pins (2) sit above place pins (1), which sit above tracks (0).
     */
    var waypointPinZIndex: Int = 2

    var placePinZIndex: Int = 1

    var trackZIndex: Int = 0

    var trackWidth: Int = 10

    var waypointPinAnchor: List<Float> = listOf(0.5f, 1f)

    var waypointTextOffset: List<Float> = listOf(0f, 0f)

    var placePinAnchor: List<Float> = listOf(0.5f, 1f)

    var minZoom = 10f

    var maxZoom = 20f

    var layers: List<MapLayerDescriptor> =
            listOf(MapLayerDescriptor("Street", listOf(MapLayer.NORMAL)), MapLayerDescriptor("Satellite", listOf(MapLayer.SATELLITE)))

    companion object {

        const val useMediaLibrary = "use_media_library"

        fun fromTheme(theme: Theme): MapStyle {
            val style = MapStyle()
            style.usePlacePinImageForWaypoint = theme.getBoolean("modules.map.map_pin_waypoint_use_pin")
            // This is the only key checked with has first, so a missing key leaves the name null.
            style.completedWaypointPinImageName =
                    if (theme.has("modules.map.map_pin_waypointcompleted")) theme.getString("modules.map.map_pin_waypointcompleted") else null
            // The media-library marker means no named pin image is used
            if (style.completedWaypointPinImageName == useMediaLibrary) {
                style.completedWaypointPinImageName = null
            }
            style.waypointPinImageName = theme.getString("modules.map.map_pin_waypoint")
            // The same marker check applies here, so this name can also end up null.
            if (style.waypointPinImageName == useMediaLibrary) {
                style.waypointPinImageName = null
            }
            style.waypointTextOffset = theme.getList("modules.map.waypoint_text_offset", Float::class.java)
            style.trackWidth = theme.getInt("modules.map.trail_width")
            return style
        }
    }
}
