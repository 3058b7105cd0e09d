/*
 * Turns CMS body items and downloadable assets into an ordered list of ContentItem values, and
 * converts such lists to and from org.json arrays through Gson. Top gallery images always come
 * first in asset order, followed by the supported body items in their given order.
 */
package uk.co.lanbetro.core.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import uk.co.lanbetro.core.cms.BodyItemType
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.DownloadableAsset
import org.json.JSONArray

class ContentItemCollection {
    companion object {

        /**
         * Serialises the built list to JSON text with Gson, then parses that text into a
         * JSONArray.
         */
        fun jsonArrayFromBodyItems(bodyItems: List<BundleBodyItem>, assets: List<DownloadableAsset>): JSONArray {
            val listItems = contentItemsFromBodyItems(bodyItems, assets)
            val gson = Gson()
            return JSONArray(gson.toJson(listItems))
        }

        fun contentItemsFromBodyItems(bodyItems: List<BundleBodyItem>, assets: List<DownloadableAsset>): List<ContentItem> {
            val topGalleryItems = mutableListOf<ContentItem>()
            for (asset in assets) {
                // Only TopGalleryImage assets become items, each an IMAGE with a single path and
                // the asset's caption, which may stay null.
                val item = when (asset.contentType) {
                    DownloadableAsset.ContentType.TopGalleryImage -> {
                        ContentItem(listOf(asset.relativePath), ContentType.IMAGE, asset.caption, null)
                    }
                    else -> {
                        null
                    }
                }
                item?.let {
                    topGalleryItems.add(it)
                }
            }

            val listItems = topGalleryItems.toMutableList()

            val bodyContentItems = mutableListOf<ContentItem>()
            for (bodyItem in bodyItems) {
                val assetsPaths = bodyItem.assets.map { it.relativePath }
                val item = when (bodyItem.type) {
                    // can be a mix of regular text and %%BLOCK_DATA%%
                    BodyItemType.HTML -> {
                        // HTML containing the %%BLOCK_DATA%% marker is dropped whole, including
                        // any regular text around the marker.
                        if (bodyItem.data.contains("%%BLOCK_DATA%%")) {
                            null
                        } else {
                            ContentItem(listOf(bodyItem.data), ContentType.HTML, null, null)
                        }
                    }
                    // Media captions fall back to an empty string, and all of the item's asset
                    // paths go into data.
                    BodyItemType.IMAGE -> ContentItem(assetsPaths, ContentType.IMAGE, bodyItem.caption ?: "", null)
                    BodyItemType.AUDIO -> ContentItem(assetsPaths, ContentType.AUDIO, bodyItem.caption ?: "", null)
                    BodyItemType.VIDEO -> ContentItem(assetsPaths, ContentType.VIDEO, bodyItem.caption ?: "", null)
                    // FILTER puts the body data first and then the asset paths, e.g. data plus two
                    // assets gives three strings.
                    BodyItemType.FILTER -> ContentItem(listOf(bodyItem.data) + assetsPaths, ContentType.FILTER, bodyItem.caption ?: "", null)
                    else -> {
                        null
                    }
                }
                item?.let {
                    bodyContentItems.add(it)
                }
            }

            listItems.addAll(bodyContentItems)
            return listItems
        }

        fun fromJsonArray(jsonArray: JSONArray): List<ContentItem> {
            val gson = Gson()
            // The TypeToken keeps the List<ContentItem> element type, which Gson cannot recover
            // from a plain class after type erasure.
            val typeToken = object : TypeToken<List<ContentItem>>() {}.type
            return gson.fromJson(jsonArray.toString(), typeToken)
        }

    }
}
