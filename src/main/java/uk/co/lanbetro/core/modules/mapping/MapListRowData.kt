/*
 * Holds one row's display values plus the model object that the controller's click handler
 * dispatches on.
 */
package uk.co.lanbetro.core.modules.mapping

import android.graphics.Bitmap

class MapListRowData(val type: MapListRowType,
                     val title: String,
                     val image: Bitmap?,
                     val description: String?,
                     val heroLabel: String?,
                     val data: Any?) {
}
