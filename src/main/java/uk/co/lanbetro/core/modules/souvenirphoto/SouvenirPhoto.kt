package uk.co.lanbetro.core.modules.souvenirphoto

import java.io.File

import uk.co.lanbetro.core.model.PageBundle

/**
 * A souvenir frame of a place or page: an image of the bundle, named by its metadata
 * "souvenir_imagename", laid over the user's photo, with the "souvenir_description" text.
 */
class SouvenirPhoto(val bundleId: String, val imagePath: File, val description: String) {

    companion object {
        /**
         * The frames of the bundles, in order; bundles without "souvenir_imagename" have none.
         */
        fun souvenirPhotos(bundles: List<PageBundle>): List<SouvenirPhoto> =
            bundles.mapNotNull { bundle ->
                val metadata = bundle.metadata ?: return@mapNotNull null
                val imageName = metadata.string("souvenir_imagename") ?: return@mapNotNull null
                SouvenirPhoto(bundle.bundleId, bundle.getImagePath(imageName),
                    metadata.string("souvenir_description") ?: "")
            }

        /**
         * The frames' image files as absolute paths, which SouvenirActivity reads as IMAGE_NAMES.
         */
        fun imageNames(photos: List<SouvenirPhoto>): Collection<String> =
            photos.map { it.imagePath.absolutePath }

        fun imageDescriptions(photos: List<SouvenirPhoto>): Collection<String> =
            photos.map { it.description }
    }
}
