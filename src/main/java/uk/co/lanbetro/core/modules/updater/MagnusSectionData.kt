/*
 * Holds five descriptive route values for a section, all kept as strings.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusSectionData(
    val theme: String,
    val length: String,
    val terrain: String,
    val totalAscent: String,
    val time: String
)
