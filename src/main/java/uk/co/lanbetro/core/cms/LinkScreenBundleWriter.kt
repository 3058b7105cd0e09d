/*
 * Writes a LinkScreenBundle as one metadata.json file under a folder for each bundle and language,
 * and reports the folders it used. writeBundle first creates the contents and images folders. It
 * then builds one JSON object holding the title, the groups with their items, and the feeds.
 * Finally it passes that object to the inherited file manager to write.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.LinkScreenBundle

class LinkScreenBundleWriter(aFileManager: FileManager): BundleWriter(aFileManager) {
    /**
     * Example: bundleId "abc" with language "en" writes LinkScreens/abc/en/metadata.json. It
     * returns Base LinkScreens/abc, EnBase LinkScreens/abc/en and Images
     * LinkScreens/abc/en/contents/images.
     */
    fun writeBundle(linkScreenBundle: LinkScreenBundle): Map<PathType, String> {
        val base = "LinkScreens/${linkScreenBundle.bundleId}"
        val enBase = "$base/$language"
        val metaPath = "$enBase/metadata.json"
        val contentsPath = "$enBase/contents"
        val imagesPath = "$contentsPath/images"

        val filepaths = arrayListOf(contentsPath, imagesPath)

        filepaths.forEach {
            createDirectoryIfNeededAtPath(it)
        }

        val json = JSONObject()
        try {
            json.put("title", linkScreenBundle.title)

            val groupsArray = JSONArray()

            for (group in linkScreenBundle.groups) {
                val groupObject = JSONObject()
                groupObject.put("title", group.title)

                val itemsArray = JSONArray()

                for (item in group.items) {
                    // Destructuring is positional, so reordering the item class's properties would
                    // put values under the wrong keys; the same holds for the feed destructuring
                    // below.
                    val (image, description, link) = item
                    val itemObject = JSONObject()
                    itemObject.put("image", image)
                    itemObject.put("description", description)
                    itemObject.put("link", link)

                    itemsArray.put(itemObject)
                }

                groupObject.put("items", itemsArray)
                groupsArray.put(groupObject)
            }

            json.put("groups", groupsArray)

            val feedsArray = JSONArray()

            for (feed in linkScreenBundle.feeds) {
                val (id, title, rss10, rss09, atom10, limit) = feed
                val feedObject = JSONObject()

                feedObject.put("id", id)
                feedObject.put("title", title)
                feedObject.put("rss1.0", rss10)
                feedObject.put("rss0.9", rss09)
                feedObject.put("atom1.0", atom10)
                feedObject.put("limit", limit)

                feedsArray.put(feedObject)
            }

            json.put("feeds", feedsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        fileManager.writeToFile(json, metaPath)

        return hashMapOf(
            PathType.Base to base,
            PathType.EnBase to enBase,
            PathType.Images to imagesPath
        )
    }
}
