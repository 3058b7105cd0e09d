/*
 * Holds the label and action image views of one configurator row.
 */
package uk.co.lanbetro.core.modules.mapping

import android.widget.ImageView
import android.widget.TextView

class MapToolbarConfiguratorCell(val label: TextView, val actionImageView: ImageView)
