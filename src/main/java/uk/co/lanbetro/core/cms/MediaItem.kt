/*
 * Media reference by id with optional caption, alt text and cover image.
 */
package uk.co.lanbetro.core.cms

data class MediaItem(
    val mediaId: String,
    val caption: String?,
    val altText: String?,
    val coverImage: String?
)
