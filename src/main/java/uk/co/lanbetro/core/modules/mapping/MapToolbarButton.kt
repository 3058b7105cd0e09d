/*
 * Describes map toolbar buttons as an icon resource, a help text key and an action name, and
 * builds the standard set. standardButtons adds one button per true flag in a fixed order (gps,
 * layers, centering, reset, filter) and returns an empty list when every flag is false. Code
 * handling a press can compare actionName with the ACTION constants.
 */
package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.R

class MapToolbarButton(val iconId: Int,
                       val helpId: String,
                       val actionName: String) {

    companion object {
        fun standardButtons(gps: Boolean, layers: Boolean, centering: Boolean, reset: Boolean, filter: Boolean): List<MapToolbarButton> {
            val btns = mutableListOf<MapToolbarButton>()
            if (gps) {
                btns.add(gpsButton())
            }
            if (layers) {
                btns.add(layersButton())
            }
            if (centering) {
                btns.add(centeringButton())
            }
            if (reset) {
                btns.add(resetButton())
            }
            if (filter) {
                btns.add(filterButton())
            }
            return btns
        }

        /**
         * Each factory builds a new instance every call.
         */
        fun gpsButton(): MapToolbarButton { return MapToolbarButton(R.drawable.map_toolbar_gps, "MapToolbarGpsButtonHelp", ACTION_GPS) }
        fun layersButton(): MapToolbarButton { return MapToolbarButton(R.drawable.map_toolbar_layers, "MapToolbarLayersButtonHelp", ACTION_LAYERS) }
        fun centeringButton(): MapToolbarButton { return MapToolbarButton(R.drawable.map_auto_centering, "MapToolbarAutoCenteringButtonHelp", ACTION_CENTERING) }
        fun resetButton(): MapToolbarButton { return MapToolbarButton(R.drawable.map_toolbar_reset, "MapToolbarRecentreButtonHelp", ACTION_RESET) }
        fun filterButton(): MapToolbarButton { return MapToolbarButton(R.drawable.map_toolbar_filter, "MapToolbarFilterButtonHelp", ACTION_FILTER) }

        /**
         * Each factory uses exactly one of these action names.
         */
        const val ACTION_GPS = "gps"
        const val ACTION_LAYERS = "layers"
        const val ACTION_CENTERING = "centering"
        const val ACTION_FILTER = "filter"
        const val ACTION_RESET = "reset"
    }
}
