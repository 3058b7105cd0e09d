/*
 * Callback telling whether a heatmap delivery attempt succeeded or failed.
 */
package uk.co.lanbetro.core.model

interface HeatmapApiListener {
    fun heatmapDelivered(success: Boolean)
}
