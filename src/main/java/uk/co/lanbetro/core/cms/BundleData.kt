/*
 * Optional settings for an entry; every field may be null.
 */
package uk.co.lanbetro.core.cms

data class BundleData(
    val twoColumns: Boolean?,
    val youtubeId: String?,
    val open: String?,
    val close: String?,
    val caption: String?
)
