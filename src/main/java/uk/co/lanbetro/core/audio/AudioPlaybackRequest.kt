/*
 * Carries one audio track's playback details between components and moves them in and out of an
 * Android Bundle under the companion's string keys. toBundle and fromBundle use the same six keys,
 * so a round trip gives back an equal request. fromBundle returns null if the bundle or any
 * required key is missing; only imageUrl may be absent. forPlace builds a request straight from a
 * place bundle's audio content item.
 */
package uk.co.lanbetro.core.audio

import android.os.Bundle

import java.io.File

import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.PageBundle

data class AudioPlaybackRequest(
    val path: String,
    val title: String,
    val bundleId: String,
    val contentId: String,
    val linkUrl: String,
    val imageUrl: String?
) {
    companion object {
        /**
         * These keys are shared by toBundle and fromBundle, so renaming one on only one side makes
         * fromBundle return null.
         */
        const val BUNDLE_ID = "uk.co.lanbetro.core.audio.BUNDLE_ID"
        const val PATH = "uk.co.lanbetro.core.audio.PATH"
        const val CONTENT_ID = "uk.co.lanbetro.core.audio.CONTENT_ID"
        const val IMAGE_URL = "uk.co.lanbetro.core.audio.IMAGE_URL"
        const val LINK_URL = "uk.co.lanbetro.core.audio.LINK_URL"
        const val TITLE = "uk.co.lanbetro.core.audio.TITLE"

        fun fromBundle(bundle: Bundle?): AudioPlaybackRequest? {
            if (bundle == null) return null
            val bundleId = bundle.getString(BUNDLE_ID) ?: return null
            val path = bundle.getString(PATH) ?: return null
            val contentId = bundle.getString(CONTENT_ID) ?: return null
            val imageUrl = bundle.getString(IMAGE_URL) // may be null
            val linkUrl = bundle.getString(LINK_URL) ?: return null
            val title = bundle.getString(TITLE) ?: return null

            return AudioPlaybackRequest(
                path = path,
                title = title,
                bundleId = bundleId,
                contentId = contentId,
                linkUrl = linkUrl,
                imageUrl = imageUrl
            )
        }

        /**
         * The contentId follows the same "audio/<name>" form that AudioPageHandler compares
         * against a URL's filename, so a later toggle link can recognise this track.
         */
        fun forPlace(place: PageBundle, contentItem: ContentItem): AudioPlaybackRequest {
            val placeId = place.bundleId
            // contentItem.data must be non-empty or data[0] throws. The file and the content id use
            // the name the importers wrote, where only an escaped space (%20) became a real space:
            // "audio/<data[0] with %20 as a space>".
            val path = File(place.pathToBundleContent, "audio/${contentItem.data[0].replace("%20", " ")}").absolutePath
            val linkUrl = "wt://place/${placeId}"
            val image = place.contentItems.firstOrNull { it.type == ContentType.IMAGE && it.data.isNotEmpty() }
            // The path is joined as <content dir>/images/<data[0]> from the first IMAGE item with
            // data, or is null when there is none.
            val imageUrl = image?.let { "${place.pathToBundleContent}/images/${it.data[0]}" }
            
            // A null or blank caption falls back to the place title, with no localised fallback.
            return AudioPlaybackRequest(
                path = path,
                title = contentItem.caption?.takeIf { it.isNotBlank() } ?: place.title,
                bundleId = place.bundleId,
                contentId = "audio/${contentItem.data[0].replace("%20", " ")}",
                linkUrl = linkUrl,
                imageUrl = imageUrl
            )
        }
    }

    /**
     * A null imageUrl is stored as null, and fromBundle reads it back as null.
     */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString(BUNDLE_ID, bundleId)
        bundle.putString(PATH, path)
        bundle.putString(CONTENT_ID, contentId)
        bundle.putString(IMAGE_URL, imageUrl)
        bundle.putString(LINK_URL, linkUrl)
        bundle.putString(TITLE, title)
        return bundle
    }
}
