package uk.co.lanbetro.core.cms

/**
 * Remembers which bundles were written and a hash (or date) of the content each was written from,
 * so unchanged bundles can be skipped.
 */
interface BundleRegistry {
    fun load()
    fun save()

    /**
     * True when the bundle is unknown or was registered with another hash.
     */
    fun hasBundleChanged(bundleId: String, hash: String): Boolean
    fun registerBundle(bundleId: String, hash: String)

    /**
     * True when the bundle has never been registered.
     */
    fun isBundleNew(bundleId: String): Boolean
}
