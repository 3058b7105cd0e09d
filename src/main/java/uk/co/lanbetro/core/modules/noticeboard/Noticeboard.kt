/*
 * Immutable wrapper holding the list of noticeboard items from one load.
 */
package uk.co.lanbetro.core.modules.noticeboard

data class Noticeboard(
        val data: List<NoticeboardItem>
)
