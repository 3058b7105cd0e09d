package uk.co.lanbetro.core.modules.mapping

/**
 * The ordinal is used as the RecyclerView view type.
 */
enum class MapListRowType {
    SECTION_HEADING,
    WAYPOINT,
    PLACE
}
