/*
 * Pairs a latitude and a longitude, both stored as doubles.
 */
package uk.co.lanbetro.core.cms

data class BundleLocation(
    val lat: Double,
    val lng: Double
)
