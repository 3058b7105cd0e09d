package uk.co.lanbetro.core.model

import org.json.JSONObject

/**
 * Free-form extra values of a bundle, read from the "metadata" object of its metadata.json.
 */
class BundleMetadata(private val values: JSONObject) {

    fun hasAll(keys: List<String>): Boolean = keys.all { !values.isNull(it) }

    /**
     * The value as a number, whether stored as a number or as numeric text; null otherwise.
     */
    fun float_(key: String): Float? =
        if (values.isNull(key)) null else values.optDouble(key).takeIf { !it.isNaN() }?.toFloat()

    fun string(key: String): String? = if (values.isNull(key)) null else values.optString(key)

    companion object {
        fun from(json: JSONObject): BundleMetadata = BundleMetadata(json)
    }
}
