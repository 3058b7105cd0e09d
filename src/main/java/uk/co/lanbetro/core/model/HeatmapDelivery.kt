package uk.co.lanbetro.core.model

/**
 * The body of a heatmap upload: the device and the locations it has sampled.
 */
internal class HeatmapDelivery(val deviceId: String, val locations: List<HeatmapLocationDelivery>)
