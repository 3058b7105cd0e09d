/*
 * Turns an additional content item into a screen or external view: launch picks a handler by item
 * type, and each handler builds an Intent and starts it from the constructor's context. Intent
 * extras use string keys ("URL", "IMAGE_NAME", "IMAGE_NAMES", "DESCRIPTIONS") that the target
 * activities must read under the same names. The gallery, sound image and souvenir handlers first
 * look up page bundles through the bundle manager. The sound image and souvenir handlers stop
 * without any message when nothing matches.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.google.ar.core.ArCoreApk
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity
import uk.co.lanbetro.core.modules.ar.ArPhotoGalleryActivity
import uk.co.lanbetro.core.modules.soundimage.SoundImageActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirPhoto
import uk.co.lanbetro.core.theme.Theme

class AdditionalContentLauncher(private val context: Context) {

    /**
     * Takes the first item flagged available, in list order; if none is available, nothing is
     * launched.
     */
    fun launchFirstAvailableItem(content: AdditionalContent) {
        val item = content.items.firstOrNull { it.isAvailable}
        item?.let{
            launch(item)
        }
    }

    fun launch(item: AdditionalContentItem) {
        when (item.type) {
            // AR items only print a message to standard output and open no screen.
            AdditionalContentItem.ContentItemType.AR -> print("AR not supported")
            AdditionalContentItem.ContentItemType.URL -> launchURL(item)
            AdditionalContentItem.ContentItemType.VIDEO -> launchVideo(item)
            AdditionalContentItem.ContentItemType.GIF -> launchGif(item)
            AdditionalContentItem.ContentItemType.AR_GALLERY -> launchArGallery(item)
            AdditionalContentItem.ContentItemType.SOUND_IMAGE -> launchSoundImage(item)
            AdditionalContentItem.ContentItemType.SOUVENIR -> launchSouvenir(item)
            else -> {}
        }
    }

    fun launchURL(item: AdditionalContentItem) {
        // The resource must be a full URI; it goes to whichever app handles ACTION_VIEW for it,
        // and startActivity throws ActivityNotFoundException if no app does.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.resource))
        this.context.startActivity(intent)
    }

    fun launchVideo(item: AdditionalContentItem) {
        val url = "file:///android_asset/" + item.resource
        val intent = Intent(this.context, VideoPlayerActivity::class.java)
        intent.putExtra("URL", url)
        this.context.startActivity(intent)
    }

    fun launchGif(item: AdditionalContentItem) {
        val intent = Intent(context, AnimatedImageActivity::class.java)
        intent.putExtra("IMAGE_NAME", item.resource)
        context.startActivity(intent)
    }

    fun launchArGallery(item: AdditionalContentItem) {
        // Only the not-capable verdict shows the dialog; any other availability, including unknown
        // or not-installed states, falls through to opening the gallery.
        if(ArCoreApk.getInstance().checkAvailability(this.context) == ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            AlertDialog.Builder(this.context)
                .setTitle(Localiser.stringForIdentifier("AdditionalContent.GalleryUnsupportedTitle"))
                .setMessage(Localiser.stringForIdentifier("AdditionalContent.GalleryUnsupportedBody"))
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                .setPositiveButton(Localiser.stringForIdentifier("AdditionalContent.GalleryUnsupportedLinkButton")) { _, _ ->
                    val intent = Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            Localiser.stringForIdentifier(
                                "AdditionalContent.GalleryUnsupportedLink"
                            )
                        )
                    )
                    // The link target comes from a localised string, so each locale can point
                    // somewhere different.
                    this.context.startActivity(intent)
                }
                .show()
        }
        else {

            // The resource holds badge groups separated by commas, so "castle,abbey" gives
            // ["castle", "abbey"]; nothing is trimmed, and a space after a comma stays part of the
            // name.
            val badges = item.resource.split(",")
            val bundles =
                LanbeTroBundleManager.getBundles(this.context, "PageBundles", "place", PageBundle::class.java)
                    .map { it as PageBundle }
            // Filter down to only ar gallery bundles (those with tag matching _argallery)
            val gallerybundles = bundles.filter {
                // For the item's badges [castle], a bundle with groups {castle, _argallery} is
                // kept, but {castle} alone or {abbey, _argallery} is dropped.
                it.badgeGroups.intersect(badges).isNotEmpty()
                        && it.badgeGroups.contains("_argallery")
            }
            // The gallery opens even when no bundle matched, with an empty list.
            val intent = ArPhotoGalleryActivity.createIntent(
                    this.context,
                    gallerybundles
                )
            this.context.startActivity(intent)
        }
    }

    fun launchSoundImage(item: AdditionalContentItem) {
        // Here the resource is one bundle's identifier, and the cast requires the manager to
        // return a PageBundle.
        val bundle = LanbeTroBundleManager.getBundle(context, item.resource, "PageBundles", "place", PageBundle::class.java) as PageBundle
        val theme = Theme.getInstance()
        // The first badge group, in order, that has a "modules.soundimage.<group>" theme key picks
        // the screen; for groups [a, b] where only modules.soundimage.b exists, b is passed.
        val badge = bundle.badgeGroups.firstOrNull { theme.has("modules.soundimage.$it")}
        badge?.let {
            val intent = SoundImageActivity.createIntent(context, it)
            this.context.startActivity(intent)
        }
    }

    fun launchSouvenir(item: AdditionalContentItem) {
        val bundle = LanbeTroBundleManager.getBundle(context, item.resource, "PageBundles", "place", PageBundle::class.java) as PageBundle
        // Souvenir photos come from this single bundle; an empty result returns without opening
        // anything.
        val photos = SouvenirPhoto.souvenirPhotos(listOf(bundle))
        if (photos.isEmpty()) {
            return
        }
        val intent = Intent(this.context, SouvenirActivity::class.java)
        // Names and descriptions are both derived from the same photos list and sent as two
        // separate array extras.
        intent.putStringArrayListExtra(
            "IMAGE_NAMES",
            ArrayList<String>(SouvenirPhoto.imageNames(photos)))
        intent.putStringArrayListExtra(
            "DESCRIPTIONS",
            ArrayList<String>(SouvenirPhoto.imageDescriptions(photos)))
        this.context.startActivity(intent)
    }
}
