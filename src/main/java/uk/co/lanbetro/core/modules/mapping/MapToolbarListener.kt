package uk.co.lanbetro.core.modules.mapping

import android.content.Context

/**
 * Implemented by the screens that host a MapToolbarController; the toolbar buttons and their
 * configurators call back through these.
 */
interface MapToolbarListener {
    fun currentMapStyle(): MapLayerStyle
    fun mapStyleChanged(style: MapLayerStyle, callerContext: Context?)
    fun setAutoCentering(enabled: Boolean)
    fun setAutoRotation(enabled: Boolean)
    fun resetMapZoom()
    fun isAutoCenteringEnabled(): Boolean
    fun isAutoCenteringUnavailable(): Boolean
    fun isAutoRotationEnabled(): Boolean
    fun toolbarShowFilter()
    fun requestAutoCenteringDisabled()
    fun handleCustomAction(actionName: String)
}
