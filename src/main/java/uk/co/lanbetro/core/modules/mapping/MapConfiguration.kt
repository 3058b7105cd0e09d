/*
 * Decides which map layer styles and toolbar controls are offered, reading them from theme
 * settings once at construction. The init block overwrites every field default, so the defaults
 * never survive construction. The constructor flags can only switch auto-centering, auto-rotation
 * or the filter off; a theme value of false is never overridden to true.
 */
package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.theme.Theme

class MapConfiguration(private val disableAutoCenteringAndRotation: Boolean = false,
                       private val disableFilter: Boolean = false) {
    var availableMapLayerStyles: List<MapLayerStyle> = listOf(MapLayerStyle.STREET, MapLayerStyle.SATELLITE)

    var autoCenteringAvailable: Boolean = false
    var autoRotationAvailable: Boolean = false
    var resetMapZoomAvailable: Boolean = true
    var filterAvailable: Boolean = true

    init {
        readFromTheme()
    }

    private fun readFromTheme() {
        val theme = Theme.getInstance()

        val styleStrings = theme.getList("modules.map.map_types", String::class.java)

        // Unknown names are dropped and the theme's order is kept, so
        // ["normal","terrain","satellite"] gives [STREET, SATELLITE]. An empty or all-unknown list
        // leaves no styles at all.
        availableMapLayerStyles = styleStrings.mapNotNull {
            when (it) {
                "satellite" -> MapLayerStyle.SATELLITE
                "normal" -> MapLayerStyle.STREET
                "offline_tiles" -> MapLayerStyle.OFFLINE
                else -> null
            }
        }

        autoCenteringAvailable = theme.getBoolean("modules.map.toolbar.auto_centering") && !disableAutoCenteringAndRotation
        autoRotationAvailable = theme.getBoolean("modules.map.toolbar.auto_rotation") && !disableAutoCenteringAndRotation
        // Reset zoom has no constructor override and follows the theme alone.
        resetMapZoomAvailable = theme.getBoolean("modules.map.toolbar.reset_map_zoom")
        filterAvailable = theme.getBoolean("modules.map.toolbar.filter") && !disableFilter
    }

}
