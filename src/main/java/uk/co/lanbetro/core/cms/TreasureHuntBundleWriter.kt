/*
 * Writes a treasure hunt bundle to storage: writeBundle creates the contents and images
 * directories, builds one JSON object from the bundle and its items, writes it as metadata.json,
 * and returns the main paths keyed by PathType.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.TreasureHuntBundle

class TreasureHuntBundleWriter
constructor(aFileManager: FileManager)
    : BundleWriter(aFileManager)
{
    val bundlesRootPath
        get() = "TreasureHunts"

    // For bundleId "h1" and language "en", metadata goes to TreasureHunts/h1/en/metadata.json and
    // images to TreasureHunts/h1/en/contents/images.
    fun writeBundle(treasureHuntBundle: TreasureHuntBundle): Map<PathType, String> {
        val bundlePath = "$bundlesRootPath/${treasureHuntBundle.bundleId}"
        val enBundlePath = bundlePath + "/$language"
        val metadata = "$enBundlePath/metadata.json"
        val contentPath = "$enBundlePath/contents"
        val imagesPath = "$contentPath/images"

        ArrayList<String>().run {
            add(contentPath)
            add(imagesPath)

            forEach{
                createDirectoryIfNeededAtPath(it)
            }
        }

        JSONObject().run {
            try {
                put("id", treasureHuntBundle.bundleId)
                put("title", treasureHuntBundle.title)
                put("instructions", treasureHuntBundle.instructions)
                // Reward and beacon keys are written only when non-null, so readers of
                // metadata.json must treat them as optional.
                treasureHuntBundle.rewardId?.let{
                    put("reward", it)
                }

                JSONArray().let { huntItems ->
                    treasureHuntBundle.items.forEach {
                        JSONObject().let { item ->
                            item.put("id", it.itemId)
                            item.put("name", it.itemName)
                            item.put("image", it.imageName)
                            item.put("url", it.url)

                            it.beacon?.let {beacon ->
                                item.put("beacon", beacon)
                            }

                            huntItems.put(item)
                        }
                    }

                    put("items", huntItems)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            fileManager.writeToFile(this, metadata)
        }

        // The contents folder and the metadata file path are not returned; callers get only these
        // three entries.
        return hashMapOf(
            Pair(PathType.Base, bundlePath),
            Pair(PathType.EnBase, enBundlePath),
            Pair(PathType.Images, imagesPath)
        )
    }
}
