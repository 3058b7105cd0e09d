/*
 * Read-only trail bundle record: text fields and timestamps held as strings, a list of
 * TrailWaypoint entries, optional header image and colour, and KML file strings.
 */
package uk.co.lanbetro.core.cms

data class TrailBundleData (
    val id: String,
    val name: String,
    val active: Boolean,
    val tags: List<String>,
    val created: String,
    val updated: String,
    val summary: String,
    val information: String,
    val distance: String,
    val timeToComplete: String,
    val waypoints: List<TrailWaypoint>,
    val pin: String,
    val headerImage: String?,
    val color: String?,
    val kmlFiles: List<String>
)
