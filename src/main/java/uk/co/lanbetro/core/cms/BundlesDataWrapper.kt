/*
 * Groups place, page and trail bundle lists with a last-modified string.
 */
package uk.co.lanbetro.core.cms

data class BundlesDataWrapper(
    val lastModified: String,
    val places: List<PlaceBundleData>,
    val pages: List<PageBundleData>,
    val trails: List<TrailBundleData>
)
