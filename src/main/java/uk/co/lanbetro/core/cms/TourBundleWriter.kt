/*
 * Writes a theme bundle's id, title, description, image and subtitle as metadata.json under
 * Themes/<bundle id>/<language>, after creating the contents and contents/images folders. It
 * returns the base, language and images paths keyed by PathType, for callers to place the bundle's
 * files.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.ContentThemeBundle

class TourBundleWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {

    fun getBundlesRootPath(): String {
        return "Themes"
    }

    fun writeBundle(tourBundle: ContentThemeBundle): Map<PathType, String> {
        val basePath = "${getBundlesRootPath()}/${tourBundle.getBundleId()}"
        val enBasePath = "$basePath/$language"
        val metadataPath = "$enBasePath/metadata.json"
        val contentsPath = "$enBasePath/contents"
        val imagesPath = "$contentsPath/images"

        arrayListOf(contentsPath, imagesPath)
                .onEach { createDirectoryIfNeededAtPath(it) }
        val themeJson = JSONObject()
        // A JSONException is only printed, so the metadata file is still written with whatever
        // fields were added before it.
        try {
            themeJson.put("id", tourBundle.getBundleId())
            themeJson.put("title", tourBundle.title)
            themeJson.put("description", tourBundle.description)
            themeJson.put("image", tourBundle.image)
            themeJson.put("subtitle", tourBundle.subtitle)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        fileManager.writeToFile(themeJson, metadataPath)

        val paths = HashMap<PathType, String>()
        paths.put(PathType.Base, basePath)
        paths.put(PathType.EnBase, enBasePath)
        paths.put(PathType.Images, imagesPath)
        return paths
    }

}
