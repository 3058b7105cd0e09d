/*
 * Groups the untranslated page, place, trail and tag lists with their last-modified stamp.
 */
package uk.co.lanbetro.core.cms

class LocaleBundlesDataWrapper(
    val pages: List<LocalePageBundleData>,
    val places: List<LocalePlaceBundleData>,
    val trails: List<LocaleTrailBundleData>,
    val tags: List<LocaleTagBundleData>,
    val lastModified: String
)
