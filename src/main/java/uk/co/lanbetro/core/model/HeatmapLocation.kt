/*
 * One cached sample: epoch-millisecond time plus longitude and latitude.
 */
package uk.co.lanbetro.core.model

internal class HeatmapLocation(val date: Long, val lng: Double, val lat: Double)
