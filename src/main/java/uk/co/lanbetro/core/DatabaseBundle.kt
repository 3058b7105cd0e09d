package uk.co.lanbetro.core

/**
 * A class to store a bundle record of the database.
 */
class DatabaseBundle(
    /**
     * The bundle id, e.g. "place-12".
     */
    val id: String,
    /**
     * "page", "place" or "trail".
     */
    val type: String,
    val name: String,
    val description: String?,
    val content: String?,
    val latitude: Double?,
    val longitude: Double?
)
