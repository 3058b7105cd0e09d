/*
 * Tells FilterItem whether its row stands for a tag or for trails.
 */
package uk.co.lanbetro.core.modules.mapping

enum class FilterItemType {
    TAG,
    TRAILS
}
