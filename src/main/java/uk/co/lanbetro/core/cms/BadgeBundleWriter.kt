package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.updater.MediaLibrary

/**
 * Writes the single badge groups bundle, BadgeGroups/badgegroups__/<language>/metadata.json: one
 * group per tag row ({"tag", "tagName"?, "filename"?}) with the ids of the given bundles that carry
 * the tag.
 */
class BadgeBundleWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {
    val bundlesRootPath
        get() = "BadgeGroups"

    /**
     * ordered keeps the groups in the order of the tags; otherwise they are sorted by label.
     */
    fun writeBundle(bundles: List<LanbeTroBundle>, tags: JSONArray, ordered: Boolean) {
        val enBasePath = "$bundlesRootPath/$BUNDLE_ID/$language"
        createDirectoryIfNeededAtPath("$enBasePath/contents")

        val groups = mutableListOf<JSONObject>()
        try {
            for (i in 0 until tags.length()) {
                val tag = tags.getJSONObject(i)
                val id = tag.getString("tag")
                val places = JSONArray()
                bundles.filter { (it as? PageBundle)?.badgeGroups?.contains(id) == true }.forEach { places.put(it.bundleId) }

                groups.add(JSONObject().apply {
                    put("id", id)
                    put("label", if (tag.has("tagName")) tag.getString("tagName") else id)
                    // A drawable or media library image name; CMS v1 badge icons are "badge_<tag>"
                    put("imageFileName", if (tag.has("filename")) tag.getString("filename") else "badge_" + MediaLibrary.urlStringToName(id))
                    put("hideOnBadgeGroupsScreen", tag.optBoolean("hideOnBadgeGroupsScreen"))
                    put("places", places)
                })
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        if (!ordered) {
            groups.sortBy { it.getString("label") }
        }
        groups.forEachIndexed { index, group -> group.put("order", index) }

        fileManager.writeToFile(JSONObject().put("badgeGroups", JSONArray(groups)), "$enBasePath/metadata.json")
    }

    companion object {
        const val BUNDLE_ID = "badgegroups__"
    }
}
