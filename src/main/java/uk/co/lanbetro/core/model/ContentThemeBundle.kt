/*
 * Loads a theme bundle's metadata and copies its id, title, description, subtitle and image from
 * it; the bundle counts as loaded without error only once every one of those fields has been read.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log
import org.json.JSONObject
import uk.co.lanbetro.core.activities.classes.SDMetaLoader

class ContentThemeBundle(context: Context, bundleId: String, container: String?) :
    LanbeTroBundle(context, bundleId, container, true) {

    private val TAG = "ContentThemeBundle"

    var title: String? = null
    var description: String? = null
    var subtitle: String? = null
    var image: String? = null

    companion object {
        val TYPE = "theme"

        val CONTAINER = "Themes"
    }

    override fun loadBundle() {
        val metadata: JSONObject
        try {
            metadata = SDMetaLoader.load(localizedPathToBundle)
        } catch (e: Exception) {
            Log.e(TAG, "Could not load content theme bundle $bundleId")
            return
        }

        bundleId = metadata.getString("id")
        title = metadata.getString("title")
        description = metadata.getString("description")
        subtitle = metadata.getString("subtitle")
        image = metadata.getString("image")
        mError = false
    }
}
