/*
 * Value object for one link: id, type, text, optional custom link.
 */
package uk.co.lanbetro.core.cms

data class LinkItem(
    val id: String,
    val typeId: String?,
    val type: String,
    val text: String,
    val customLink: String?,
    val reuseview: Boolean
)
