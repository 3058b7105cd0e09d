package uk.co.lanbetro.core.modules.noticeboard

import java.util.Date

/**
 * One event or news item. image is a web address for the banner; url is an app (wt://) or web
 * link opened when the item is tapped.
 */
data class NoticeboardItem(
        val type: NoticeboardItemType,
        val start: Date,
        val end: Date?,
        val title: String,
        val summary: String?,
        val image: String?,
        val url: String?
)
