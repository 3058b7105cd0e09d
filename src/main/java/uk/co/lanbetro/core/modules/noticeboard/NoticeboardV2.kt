/*
 * Wraps the items read from a version 2 noticeboard.
 */
package uk.co.lanbetro.core.modules.noticeboard

data class NoticeboardV2(val data: List<NoticeboardItemV2>)
