/*
 * Pairs a translation id with its translated text.
 */
package uk.co.lanbetro.core.modules.noticeboard

data class NoticeboardTranslation(val translationId: String, val value: String)
