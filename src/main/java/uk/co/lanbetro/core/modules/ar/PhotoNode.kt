/*
 * Builds the AR photo nodes from place bundles that are loaded by ID, and works out an optional
 * gallery start position. Each place's metadata supplies the size, elevation and orientation, and
 * its first image content item supplies the front photo. A place that lacks any of these is left
 * out without notice. The start position is read separately from the same metadata, so a place
 * that was left out can still supply it.
 */
package uk.co.lanbetro.core.modules.ar

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import pro.streem.ar.sceneform.AnchorNode
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle

class PhotoNode(
    val frontImagePath: String,
    val backImageId: Int,
    val location: LatLng,
    val width: Float,
    val height: Float,
    val elevation: Float,
    val orientation: Float,
    val place: PageBundle
) {

    /**
     * Starts as null, and nothing in this class assigns it.
     */
    var node: AnchorNode? = null

    companion object {
        /**
         * The node list keeps the order of placeIds, minus any places that were left out.
         */
        fun photoNodes(context: Context, placeIds: List<String>): Pair<List<PhotoNode>, ArPhotoGalleryPosition?> {
            val result = mutableListOf<PhotoNode>()
            var startPosition: ArPhotoGalleryPosition? = null
            placeIds.forEach { placeId ->
                val place = LanbeTroBundleManager.getBundle(context, placeId, "PageBundles", "place", PageBundle::class.java)
                val width = place?.metadata?.float_("ar_width")
                val height = place?.metadata?.float_("ar_height")
                val elevation = place?.metadata?.float_("ar_elevation")
                val orientation = place?.metadata?.float_("ar_orientation")
                val startLat = place?.metadata?.float_("ar_gallery_start_latitude")
                val startLon = place?.metadata?.float_("ar_gallery_start_longitude")
                val startBearing = place?.metadata?.float_("ar_gallery_start_bearing")
                val startDescription = place?.metadata?.string("ar_gallery_start_description")
                // All four start fields must be present. A later place overwrites an earlier one,
                // so if places A and B are both complete, B's position is returned.
                if (startLat != null && startLon != null && startBearing != null && startDescription != null) {
                    startPosition = ArPhotoGalleryPosition(startLat, startLon, startBearing, startDescription)
                }

                // The first element of the item's data is cast to a String and resolved through
                // getImagePath into the front photo's path.
                val frontContentItem = place?.contentItems?.firstOrNull { it.type == ContentType.IMAGE }
                val node = if (place != null && width != null && height != null && elevation != null && orientation != null && frontContentItem != null && frontContentItem.data.isNotEmpty()) {
                    // backImageId is always 0 for nodes built here.
                    PhotoNode(
                        frontImagePath = place.getImagePath(frontContentItem.data[0] as String).absolutePath,
                        backImageId = 0,
                        location = place.getLatLonPoint(),
                        width = width, height = height, elevation = elevation, orientation = orientation,
                        place = place
                    )
                } else null

                if (node != null) {
                    result += node
                }
            }

            return Pair(result, startPosition)
        }
    }
}
