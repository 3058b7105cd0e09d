/*
 * Holds one content entry's id, type, title, HTML, data, media and links.
 */
package uk.co.lanbetro.core.cms

data class BundleContentItem(
    val id: String,
    val type: String,
    val title: String,
    val html: String,
    val data: BundleData,
    val media: List<MediaItem>,
    val links: List<LinkItem>,
)
