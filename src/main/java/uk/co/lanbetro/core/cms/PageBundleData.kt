/*
 * Holds one page bundle: its identity, active flag, tags, timestamps and content items.
 */
package uk.co.lanbetro.core.cms

data class PageBundleData(
    val id: String,
    val name: String,
    val active: Boolean,
    val tags: List<String>,
    val created: String,
    val updated: String,
    val content: List<BundleContentItem>,
)
