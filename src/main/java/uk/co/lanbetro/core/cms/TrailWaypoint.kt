/*
 * Pairs a waypoint id with its description text, as listed in TrailBundleData's waypoints.
 */
package uk.co.lanbetro.core.cms

data class TrailWaypoint (
    val id: String,
    val description: String
)
