/*
 * Holds one extra content entry's texts and resource, and derives from its type whether it is
 * available and which icon it uses.
 */
package uk.co.lanbetro.core.modules.additionalcontent

class AdditionalContentItem(
    val type: ContentItemType,
    val icon: String,
    val title: String,
    val subtitle: String,
    val resource: String,
    val resourceTitle: String,
    val ctaTitle: String,
    val ctaSubtitle: String
) {
    enum class ContentItemType {
        AR, AR_GALLERY, URL, VIDEO, GIF, SOUND_IMAGE, SOUVENIR
    }

    val isAvailable: Boolean
        get() = type != ContentItemType.AR

    /**
     * The name comes from the type, not the icon field; AR_GALLERY, SOUND_IMAGE and SOUVENIR fall
     * back to the GIF icon.
     */
    fun iconName(): String {
        return when (type) {
            ContentItemType.AR -> "additional_ar"
            ContentItemType.URL -> "additional_web"
            ContentItemType.VIDEO -> "additional_video"
            ContentItemType.GIF -> "additional_gif"
            else -> "additional_gif"
        }
    }
}
