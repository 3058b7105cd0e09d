/*
 * Keeps bundle hashes and a last-modified date in memory and copies them to and from one
 * SharedPreferences file: load replaces both with what is stored, and save writes both back.
 * Before load is called the registry is empty, so every bundle counts as new and changed.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import java.util.Date
import org.json.JSONObject

/**
 * A BundleRegistry kept in the SharedPreferences file "BundleRegistry": the bundle hashes as one
 * JSON object, and the date of the content last fetched.
 */
class PreferencesBundleRegistry(context: Context) : BundleRegistry {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val bundles = mutableMapOf<String, String>()
    private var lastModified: Date? = null

    override fun load() {
        bundles.clear()
        val json = JSONObject(prefs.getString(KEY_BUNDLES, null) ?: "{}")
        json.keys().forEach { bundles[it] = json.getString(it) }
        val millis = prefs.getLong(KEY_LAST_MODIFIED, 0L)
        // Zero stands for no date, matching save, which writes 0 when lastModified is null.
        lastModified = if (millis == 0L) null else Date(millis)
    }

    override fun save() {
        prefs.edit()
            .putString(KEY_BUNDLES, JSONObject(bundles as Map<*, *>).toString())
            .putLong(KEY_LAST_MODIFIED, lastModified?.time ?: 0L)
            .apply()
    }

    /**
     * An unknown id gives null, which never equals a hash, so it counts as changed.
     */
    override fun hasBundleChanged(bundleId: String, hash: String): Boolean = bundles[bundleId] != hash

    override fun registerBundle(bundleId: String, hash: String) {
        bundles[bundleId] = hash
    }

    override fun isBundleNew(bundleId: String): Boolean = !bundles.containsKey(bundleId)

    fun updateLastModifiedDate(date: Date) {
        lastModified = date
    }

    companion object {
        const val PREFS = "BundleRegistry"
        private const val KEY_BUNDLES = "bundles"
        private const val KEY_LAST_MODIFIED = "lastModified"
    }
}
