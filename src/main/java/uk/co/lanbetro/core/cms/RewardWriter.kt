/*
 * Serialises a list of rewards with Gson and writes it as metadata.json under
 * Rewards/reward1/<language>, after making sure the contents folder exists. It returns the base,
 * language and contents paths keyed by PathType.
 */
package uk.co.lanbetro.core.cms

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import uk.co.lanbetro.core.model.Reward

class RewardWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {

    fun getBundlesRootPath(): String {
        return "Rewards"
    }

    fun writeBundle(rewards: List<Reward>): Map<PathType, String> {
        val basePath = "${getBundlesRootPath()}/reward1"
        val enBasePath = "$basePath/$language"
        val metadataPath = "$enBasePath/metadata.json"
        val contentsPath = "$enBasePath/contents"

        arrayListOf(contentsPath)
                .onEach { createDirectoryIfNeededAtPath(it) }
        val rewardsJson = Gson().toJson(rewards)
        val jsonObject = JSONObject()
        // The Gson text is parsed back into a JSONArray so it can be nested under "rewards" in the
        // org.json object that the file manager writes.
        jsonObject.put("rewards", JSONArray(rewardsJson))
        fileManager.writeToFile(jsonObject, metadataPath)

        val paths = HashMap<PathType, String>()
        paths.put(PathType.Base, basePath)
        paths.put(PathType.EnBase, enBasePath)
        paths.put(PathType.Images, contentsPath)
        return paths
    }

}
