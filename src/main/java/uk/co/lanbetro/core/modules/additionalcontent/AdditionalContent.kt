/*
 * Builds the list of extra content entries for one place bundle and answers which of them can be
 * shown. Construction loads the bundle and adds built-in souvenir, AR gallery and sound image
 * entries based on the bundle's metadata and badge groups. It then appends any entries and title
 * set in the theme for this bundle id. The query methods pick the first available entry for the
 * call-to-action title, subtitle and icon, so list order decides which entry is promoted.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.content.Context
import org.json.JSONObject
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.theme.Theme

class AdditionalContent(context: Context, private val bundleId: String) {

    var onlyOnLocation = false
    var items = mutableListOf<AdditionalContentItem>()
    var arNotAvailableTitle: String? = Localiser.stringForIdentifier("AdditionalContent.ArNotAvailableTitle")
    var arNotAvailableSubtitle: String? = Localiser.stringForIdentifier("AdditionalContent.ArNotAvailableSubtitle")
    var title: String? = Localiser.stringForIdentifier("AdditionalContent.ArTitle")
    val allowAnywhere: Boolean = Theme.getInstance().getBoolean("modules.additional_content.allow_anywhere")
    /**
     * Null when the bundle cannot be loaded; every built-in check in init is then false, and only
     * theme entries can be added.
     */
    private val bundle: PageBundle? = LanbeTroBundleManager.getBundle(
        context, bundleId, "PageBundles", "place", PageBundle::class.java
    )

    /**
     * Property initialisers run in declaration order before init, so bundle and allowAnywhere are
     * already set here; moving init above them would leave bundle null at this point.
     */
    init {
        val hasSouvenir = bundle?.metadata?.hasAll(listOf("souvenir_imagename", "souvenir_description")) == true
        if (hasSouvenir) {
            setupSouvenir()
        }
        val hasGallery = bundle?.badgeGroups?.contains(AR_GALLERY_TAG) == true
        if (hasGallery && Theme.getInstance().getBoolean("modules.argallery.enabled")) {
            setupArGallery()
        }
        val hasSoundImage = bundle?.badgeGroups?.contains(SOUND_IMAGE_TAG) == true
        if (hasSoundImage) {
            setupSoundImage()
        }
        // Runs last so theme entries follow the built-in ones, and its onlyOnLocation value
        // replaces theirs when the theme has a section for this bundle.
        setup()
    }

    fun setupSouvenir() {
        items.add(
            AdditionalContentItem(
                type = AdditionalContentItem.ContentItemType.SOUVENIR,
                icon = "additional_gif",
                title = Localiser.stringForIdentifier("AdditionalContent.SouvenirTitle") ?: "",
                subtitle = Localiser.stringForIdentifier("AdditionalContent.SouvenirSubtitle") ?: "",
                resource = bundle?.bundleId ?: "",
                resourceTitle = Localiser.stringForIdentifier("AdditionalContent.SouvenirResourceTitle") ?: "",
                ctaTitle = Localiser.stringForIdentifier("AdditionalContent.SouvenirCTATitle") ?: "",
                ctaSubtitle = Localiser.stringForIdentifier("AdditionalContent.SouvenirCTASubtitle") ?: ""
            )
        )
        // With allowAnywhere false this makes the place location-only, until setup() possibly
        // resets it from the theme.
        onlyOnLocation = !allowAnywhere
    }

    fun setupSoundImage() {
        items.add(
            AdditionalContentItem(
                type = AdditionalContentItem.ContentItemType.SOUND_IMAGE,
                icon = "additional_gif",
                title = Localiser.stringForIdentifier("AdditionalContent.SoundTitle") ?: "",
                subtitle = Localiser.stringForIdentifier("AdditionalContent.SoundSubtitle") ?: "",
                resource = bundle?.bundleId ?: "",
                resourceTitle = Localiser.stringForIdentifier("AdditionalContent.SoundResourceTitle") ?: "",
                ctaTitle = Localiser.stringForIdentifier("AdditionalContent.SoundCTATitle") ?: "",
                ctaSubtitle = Localiser.stringForIdentifier("AdditionalContent.SoundCTASubtitle") ?: ""
            )
        )
        onlyOnLocation = !allowAnywhere
    }

    fun setupArGallery() {
        // The gallery resource is the bundle's other badge groups, comma-separated
        val allTags = bundle?.badgeGroups?.filter { it != AR_GALLERY_TAG } ?: emptyList()
        items.add(
            AdditionalContentItem(
                type = AdditionalContentItem.ContentItemType.AR_GALLERY,
                icon = "additional_gif",
                title = Localiser.stringForIdentifier("AdditionalContent.GalleryTitle") ?: "",
                subtitle = Localiser.stringForIdentifier("AdditionalContent.GallerySubtitle") ?: "",
                resource = allTags.joinToString(","),
                resourceTitle = Localiser.stringForIdentifier("AdditionalContent.GalleryResourceTitle") ?: "",
                ctaTitle = Localiser.stringForIdentifier("AdditionalContent.GalleryCTATitle") ?: "",
                ctaSubtitle = Localiser.stringForIdentifier("AdditionalContent.GalleryCTASubtitle") ?: ""
            )
        )
        onlyOnLocation = !allowAnywhere
    }

    fun setup() {
        val theme = Theme.getInstance()
        val key = "modules.additional_content.bundles.$bundleId"
        // Without a theme section the method also skips the not-available texts, so they keep
        // their localised defaults.
        if (!theme.has(key)) return

        // Example: on_location true with allowAnywhere false gives true, while on_location false
        // gives false even if a built-in entry had set it true.
        onlyOnLocation = theme.getBoolean("$key.on_location") && !allowAnywhere
        title = theme.getString("$key.title")
        val itemsList = theme.getList("$key.items", JSONObject::class.java)
        for (itemDict in itemsList) {
            // The type string is upper-cased to match the enum, so "sound_image" maps to
            // SOUND_IMAGE. An unknown name makes valueOf throw IllegalArgumentException, and a
            // missing key makes getString throw JSONException; either aborts construction.
            val itemType = AdditionalContentItem.ContentItemType.valueOf(
                itemDict.getString("type").uppercase()
            )
            items.add(
                AdditionalContentItem(
                    type = itemType,
                    icon = itemDict.getString("icon"),
                    title = Localiser.translate(itemDict.getString("title")),
                    subtitle = Localiser.translate(itemDict.getString("subtitle")),
                    resource = itemDict.getString("resource"),
                    resourceTitle = Localiser.translate(itemDict.getString("resource_title")),
                    ctaTitle = Localiser.translate(itemDict.getString("cta_title")),
                    ctaSubtitle = Localiser.translate(itemDict.getString("cta_subtitle"))
                )
            )
        }

        arNotAvailableTitle = theme.getString("modules.additional_content.ar_not_available_title")
        arNotAvailableSubtitle = theme.getString("modules.additional_content.ar_not_available_subtitle")
    }

    /**
     * Only AR entries count as unavailable, so this is false only when the list is empty or holds
     * nothing but AR entries.
     */
    fun areAnyItemsAvailable(): Boolean {
        return items.any { it.isAvailable }
    }

    fun availableItemsCount(): Int {
        return items.count { it.isAvailable }
    }

    /**
     * The primary entry is the first available one in list order; the result is null when there is
     * none.
     */
    fun primaryCTATitle(): String? {
        val item = items.firstOrNull { it.isAvailable }
        return item?.ctaTitle
    }

    fun primaryCTASubtitle(): String? {
        val item = items.firstOrNull { it.isAvailable }
        return item?.ctaSubtitle
    }

    fun primaryCTAIconName(): String {
        val item = items.firstOrNull { it.isAvailable }
        // Falls back to the web icon when no entry is available, including when the list is empty.
        return item?.iconName() ?: "additional_web"
    }

    companion object {
        const val AR_GALLERY_TAG = "_argallery"
        const val SOUND_IMAGE_TAG = "_soundimage"
    }
}
