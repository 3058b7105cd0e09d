package uk.co.lanbetro.core

/**
 * A class to store a record for a taxonomy.
 *
 */
class DatabaseBundleData(bundleId: String, taxonomy: String, key: String, value: String?) {
    /**
     * The id of the Bundle the data belongs to.
     */
    val bundleId: String

    /**
     * The taxonomy of the data.
     */
    val taxonomy: String

    /**
     * A key for the data.
     */
    val key: String

    /**
     * Value for the data key.
     */
    val value: String?

    init {
        // Values are stored exactly as given and never change. Only value may be null.
        this.bundleId = bundleId
        this.taxonomy = taxonomy
        this.key = key
        this.value = value
    }
}
