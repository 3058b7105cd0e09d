/*
 * Immutable value describing a destination: title, position, colour, trail ids with a primary one,
 * pin id and a coming-soon flag.
 */
package uk.co.lanbetro.core.modules.destinatorselector

data class Destination(
    val title: String,
    val relatedPageBundle: String,
    val primaryColor: Int,
    val latitude: Double,
    val longitude: Double,
    val trailIds: List<String>,
    val primaryTrailId: String,
    val pinId: Int,
    val comingSoon: Boolean
)
