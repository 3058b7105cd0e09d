package uk.co.lanbetro.core

/**
 * A class to store a search result
 *
 */
class DatabaseSearchResult(bundleId: String, title: String, content: String) {
    /**
     * Id of the Bundle.
     */
    val bundleId: String

    /**
     * Title of the bundle.
     */
    val title: String

    /**
     * Content from the bundle.
     */

    val content: String


    init {
        this.bundleId = bundleId
        this.title = title
        this.content = content
    }

    /**
     * The kind comes only from the id prefix, so "place12" is a place. An id matching none of the
     * prefixes gives false for all three.
     */
    val isPage: Boolean
        get() = bundleId.startsWith("page")

    val isPlace: Boolean
        get() = bundleId.startsWith("place")

    val isTrail: Boolean
        get() = bundleId.startsWith("trail")
}
