package uk.co.lanbetro.core.modules.noticeboard

import java.util.Date

/**
 * A version 2 item, whose title and summary come in several languages.
 */
data class NoticeboardItemV2(
        val type: NoticeboardItemType,
        val start: Date,
        val end: Date?,
        val title: List<NoticeboardTranslation>,
        val summary: List<NoticeboardTranslation>,
        val image: String?,
        val url: String?
) {
    /**
     * The item in the given language, falling back to the first translation; null without a title.
     */
    fun item(language: String): NoticeboardItem? {
        val itemTitle = translated(title, language) ?: return null
        return NoticeboardItem(type, start, end, itemTitle, translated(summary, language), image, url)
    }

    private fun translated(values: List<NoticeboardTranslation>, language: String): String? =
        (values.firstOrNull { it.translationId == language } ?: values.firstOrNull())?.value
}
