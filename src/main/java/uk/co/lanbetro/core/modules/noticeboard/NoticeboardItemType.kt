/*
 * The loader reads "news" as NEWS and any other type as EVENT.
 */
package uk.co.lanbetro.core.modules.noticeboard

enum class NoticeboardItemType {
    EVENT,
    NEWS
}
