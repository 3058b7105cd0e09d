/*
 * Holds one place bundle with the same fields as a page bundle, plus a trigger radius, a location
 * and a pin.
 */
package uk.co.lanbetro.core.cms

data class PlaceBundleData(
    val id: String,
    val name: String,
    val active: Boolean,
    val tags: List<String>,
    val created: String,
    val updated: String,
    val triggerRadius: Int,
    val location: BundleLocation,
    val pin: String,
    val content: List<BundleContentItem>,
)
