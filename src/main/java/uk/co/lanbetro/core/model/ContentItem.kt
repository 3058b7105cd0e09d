/*
 * Immutable content entry: data strings, content type, optional caption and style.
 */
package uk.co.lanbetro.core.model

data class ContentItem(
        val data: List<String>,
        val type: ContentType,
        val caption: String?,
        val style: String?
)
