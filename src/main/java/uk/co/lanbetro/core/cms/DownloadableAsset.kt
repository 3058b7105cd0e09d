package uk.co.lanbetro.core.cms

import java.util.Date
import org.json.JSONObject

/**
 * A remote file that a bundle needs. relativePath is the file name inside the bundle folder that
 * the content type selects; path is set once that folder is known, and is where the file is
 * stored.
 */
class DownloadableAsset(
    filename: String,
    urlString: String,
    val contentType: ContentType,
    var resourceId: String? = null,
    var lastUpdated: Date? = null
) {
    val relativePath: String = filename
    val url: String = urlString
    var path: String? = null
    var caption: String? = null
    var altText: String? = null
    var isMediaLibraryAsset = false
    var isDownloadCompleted = false
    var isDownloadFailed = false
    var parent: String? = null
    var size: Long? = null
    var action: ContentAction = ContentAction.Download

    enum class ContentType { Image, Icon, TopGalleryImage, Audio, Video, KML, Trail, Document, Page }

    enum class ContentAction { Download, DownloadThenCropToIcon }

    /**
     * One line of JSON, so a failed asset can be kept in a preferences string set.
     */
    fun encode(): String = JSONObject().apply {
        put("relativePath", relativePath)
        put("url", url)
        put("contentType", contentType.name)
        put("path", path)
        put("caption", caption)
        put("altText", altText)
        put("isMediaLibraryAsset", isMediaLibraryAsset)
    }.toString()

    companion object {
        fun decode(string: String): DownloadableAsset {
            val json = JSONObject(string)
            return DownloadableAsset(
                json.getString("relativePath"),
                json.getString("url"),
                ContentType.valueOf(json.getString("contentType"))
            ).apply {
                path = json.optString("path").ifEmpty { null }
                caption = if (json.has("caption")) json.getString("caption") else null
                altText = if (json.has("altText")) json.getString("altText") else null
                isMediaLibraryAsset = json.optBoolean("isMediaLibraryAsset")
            }
        }
    }
}
