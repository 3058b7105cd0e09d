/*
 * Turns a downloadable CMS asset into a mutable record of nullable string, number and date fields
 * for the database. createFrom starts from an empty instance and copies each asset property
 * across, joining the file path to a base directory and turning the content type and action into
 * strings.
 */
package uk.co.lanbetro.core.modules.updater

import java.io.File
import java.util.Date
import uk.co.lanbetro.core.cms.DownloadableAsset

class MagnusDbResource {

    companion object {
        fun createFrom(asset: DownloadableAsset, path: String): MagnusDbResource {
            val dto = MagnusDbResource()
            // The asset's relative path is resolved under the given base directory, so base
            // "/data" with asset path "img/a.png" gives "/data/img/a.png".
            dto.path = File(path, asset.path).toString()
            dto.magnusId = asset.resourceId
            // This when is an expression with no else branch, so it must list every ContentType,
            // and a new constant stops the build until it is mapped here; TopGalleryImage is
            // stored as "gallery".
            dto.type = when (asset.contentType) {
                DownloadableAsset.ContentType.Image -> "image"
                DownloadableAsset.ContentType.Icon -> "icon"
                DownloadableAsset.ContentType.TopGalleryImage -> "gallery"
                DownloadableAsset.ContentType.Audio -> "audio"
                DownloadableAsset.ContentType.Video -> "video"
                DownloadableAsset.ContentType.KML -> "kml"
                DownloadableAsset.ContentType.Trail -> "trail"
                DownloadableAsset.ContentType.Document -> "document"
                DownloadableAsset.ContentType.Page -> "page"
            }
            dto.size = asset.size
            dto.lastUpdated = asset.lastUpdated
            dto.parent = asset.parent
            dto.url = asset.url
            // Only the action's name string is kept, not the action itself.
            dto.action = asset.action.name
            return dto
        }
    }

    /**
     * Every field is nullable and starts as null, so an empty instance can exist before createFrom
     * fills it in.
     */
    var magnusId: String? = null
    var parent: String? = null
    var type: String? = null
    var size: Long? = null
    var path: String? = null
    /**
     * createFrom never sets section; the database fills it in.
     */
    var action: String? = null
    var lastUpdated: Date? = null
    var url: String? = null
    var section: String? = null
}
