/*
 * Reads a treasure hunt's JSON metadata into a title, instructions, an optional reward id and a
 * list of items, and stores each item's unlock flag in a private shared preferences file. Flags
 * are keyed by the bundle id read from the JSON plus the item id, so loadBundle must succeed
 * before any unlock, check or reset call, because those calls read the lateinit items list.
 * Checking and resetting both walk that list, so only keys for the loaded items are ever read or
 * removed.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONObject

import uk.co.lanbetro.core.activities.classes.SDMetaLoader
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager

class TreasureHuntBundle(context: Context, bundleId: String, container: String) :
    LanbeTroBundle(context, bundleId, container, true) {
    private val TAG = "TreasureHuntBundle"

    private val PREF = "TreasureHunt"

    var title: String? = null
    var instructions: String? = null
    lateinit var items: MutableList<TreasureHuntItem>
    var rewardId: String? = null

    override fun loadBundle() {
        val root: JSONObject
        try {
            // A load failure is logged and leaves every field unset, so items stays uninitialized
            // after this return.
            root = SDMetaLoader.load(localizedPathToBundle)
        } catch (exception: Exception) {
            Log.e(TAG, "Could not load treasure hunt bundle " + bundleId)
            return
        }

        // The id inside the JSON replaces the constructor's bundleId, and every preference key is
        // built from it.
        bundleId = root.getString("id")
        title = root.getString("title")
        instructions = root.getString("instructions")
        // A missing or JSON-null "reward" gives a null rewardId instead of throwing.
        rewardId = if (root.has("reward") && !root.isNull("reward")) root.getString("reward") else null

        items = mutableListOf()

        val embeddedItems = root.getJSONArray("items")
        // An empty array gives the range 0..-1, so no items are added.
        for (i in 0..(embeddedItems.length() - 1)) {
            val itemObj = embeddedItems.getJSONObject(i)
            val itemId = itemObj.getString("id")
            val itemName = itemObj.getString("name")
            val itemImage = itemObj.getString("image")
            val itemUrl = itemObj.getString("url")
            // org.json isNull is true for an absent key as well as a null value, so the beacon is
            // optional.
            val itemBeacon = if (!itemObj.isNull("beacon")) itemObj.getString("beacon") else null
            val item = TreasureHuntItem(itemId, itemName, itemImage, itemUrl, itemBeacon)
            items.add(item)
        }

        // A missing required key throws from getString before this line, so the error flag is
        // cleared only after a full parse.
        mError = false
    }

    fun isItemUnlocked(item: TreasureHuntItem): Boolean {
        return preferences().getBoolean(itemKey(item), false)
    }

    fun unlockItem(item: TreasureHuntItem) {
        preferences().edit().putBoolean(itemKey(item), true).apply()
        AnalyticsManager.event(AnalyticsEvent("HuntItemUnlocked", item.itemId, null))
    }

    fun areAllItemsUnlocked(): Boolean {
        val unlocked: MutableList<TreasureHuntItem> = mutableListOf()
        for (item in items) {
            if (isItemUnlocked(item)) {
                unlocked.add(item)
            }
        }
        // With no items both counts are 0, so an empty hunt counts as fully unlocked.
        return unlocked.count() == items.count()
    }

    private fun itemKey(item: TreasureHuntItem): String {
        // For example, bundle "hunt1" and item "a3" give the key "hunt1_a3".
        return "${bundleId}_${item.itemId}"
    }

    private fun preferences(): SharedPreferences {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    fun reset() {
        // Only this bundle's item flags are removed; other hunts keep their unlocks.
        val editor = preferences().edit()
        items.forEach { editor.remove(itemKey(it)) }
        editor.apply()
    }

    companion object {
        val CONTAINER = "TreasureHunts"
        val TYPE = "hunt"
    }
}
