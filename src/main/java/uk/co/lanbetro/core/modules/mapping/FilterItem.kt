package uk.co.lanbetro.core.modules.mapping

/**
 * One row of the map filter dialog: a tag, or the row that switches trails on.
 */
class FilterItem(val tagId: String?, val type: FilterItemType, val label: String? = null)
