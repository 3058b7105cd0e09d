/*
 * Loads a link screen bundle's metadata into groups of linked items and a list of news feeds. Any
 * missing or mistyped key stops parsing and leaves mError unchanged, possibly with groups or feeds
 * partly filled. mError is cleared only after both arrays parse fully.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.home.Feed
import uk.co.lanbetro.core.modules.home.HomeScreenGroup
import uk.co.lanbetro.core.modules.home.HomeScreenItem

class LinkScreenBundle(context: Context, bundleId: String, container: String?) :
    LanbeTroBundle(context, bundleId, container, true) {

    val TAG = "LinkScreenBundle"

    var title = ""
    lateinit var groups: MutableList<HomeScreenGroup>
    lateinit var feeds: MutableList<Feed>

    companion object {
        val TYPE = "linkscreen"

        val CONTAINER = "LinkScreens"
    }

    /**
     * Gives the lateinit lists empty values so they can be read even when no bundle is loaded.
     */
    override fun setupWithoutLoadingBundle() {
        super.setupWithoutLoadingBundle()
        this.groups = mutableListOf()
        this.feeds = mutableListOf()
    }

    override fun loadBundle() {
        val metadata: JSONObject
        try {
            metadata = SDMetaLoader.load(localizedPathToBundle)
        } catch (e: Exception) {
            Log.e(TAG, "Could not load link screen bundle $bundleId")
            return
        }

        try {
            groups = mutableListOf()
            val groupsArray = metadata.getJSONArray("groups")
            // For an empty array the range 0..-1 is empty, so the loop does nothing; for length 3
            // it visits 0, 1 and 2.
            for (i in 0..(groupsArray.length()-1)) {
                val metaGroup = groupsArray.getJSONObject(i)
                val title = metaGroup.getString("title")

                val itemsList = mutableListOf<HomeScreenItem>()
                val metaItems = metaGroup.getJSONArray("items")
                val metaItemRange = 0 .. (metaItems.length()-1)
                for (metaItem in metaItemRange.map { metaItems.getJSONObject(it) }) {
                    // Item image names are resolved against the images folder inside the bundle
                    // content, which gives an absolute path.
                    val image = File(File(pathToBundleContent, "images"), metaItem.getString("image"))
                    val desc = metaItem.getString("description")
                    val link = metaItem.getString("link")
                    val item = HomeScreenItem(image.absolutePath, desc, link)
                    itemsList.add(item)
                }
                // HomeScreenGroup is given an array, so the list is converted once all items are
                // read.
                val items = itemsList.toTypedArray()

                val group = HomeScreenGroup(title, items)
                groups.add(group)
            }

            feeds = mutableListOf()
            val feedsArray = metadata.getJSONArray("feeds")
            for (i in 0..(feedsArray.length()-1)) {
                val metaFeed = feedsArray.getJSONObject(i)
                val id = metaFeed.getString("id")
                val title = metaFeed.getString("title")
                // All three feed URLs and the limit are required; a feed lacking any of them
                // throws and stops parsing.
                val rss10 = metaFeed.getString("rss1.0")
                val rss09 = metaFeed.getString("rss0.9")
                val atom10 = metaFeed.getString("atom1.0")
                val limit = metaFeed.getInt("limit")

                val feed = Feed(id, title, rss10, rss09, atom10, limit)
                feeds.add(feed)
            }
            mError = false
        } catch (e: JSONException) {
            Log.e(TAG, "Error loading link screen bundle $bundleId: $e")
        }
    }
}
