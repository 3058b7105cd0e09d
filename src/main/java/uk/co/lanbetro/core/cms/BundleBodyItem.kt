/*
 * Holds one piece of a content body (a type, a data string, downloadable assets, caption, alt text
 * and an info map of extra strings) and turns it into HTML. The companion builds items from a JSON
 * object, an image URL or raw HTML, translating text through Localiser and naming each asset
 * through filenameFromUrlString. That naming either hashes the URL with SHA-1 or flattens it,
 * depending on a Theme flag. toHtml then emits markup whose src and href paths join a media folder
 * (images/, audio/, video/, documents/) with each asset's relativePath.
 */
package uk.co.lanbetro.core.cms

import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import org.json.JSONObject

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

/**
 * info is mutable, so fromJson can add revealHeader and hideHeader to a collapse item after it is
 * built. fromImage fills in width and height here.
 */
class BundleBodyItem(
    val type: BodyItemType,
    val data: String,
    val assets: List<DownloadableAsset>,
    val caption: String?,
    val altText: String?,
    val info: MutableMap<String, String> = mutableMapOf(),
) {
    /**
     * Builds the attribute text for an image tag. The caption's quotes become &apos; and the alt
     * text's become &#39;. Alt falls back to the caption, so "Tom's" with no alt text gives
     * capt='Tom&apos;s' alt='Tom&#39;s'. With neither set, the result is a single space.
     */
    fun additionalAttributes(asset: DownloadableAsset): String {
        var aria = ""
        if (asset.caption != null) {
            val realCaption = asset.caption!!
            aria = "capt='${realCaption.replace("'", "&apos;")}'"
        }
        var alt = ""
        val actualAltText = asset.altText ?: asset.caption
        if (actualAltText != null) {
            alt = "alt='${actualAltText.replace("'", "&#39;")}'"
        }
        // The space separator is always added, even when one or both parts are empty.
        return listOf(aria, alt).joinToString(" ")
    }

    /**
     * Returns null whenever there are no assets, so every branch below can index assets[0]. Items
     * built by fromHTML, and by the YOUTUBE, HTML, COLLAPSE and fallback branches of fromJson, all
     * have empty asset lists and so render as null. A single IMAGE item falls to the else branch
     * and also yields null.
     */
    fun toHtml(bundleId: String?): String? {
        if (assets.isEmpty()) {
            return null
        }

        return when (type) {
            // Emits one line for the opening tags, one li per asset and one closing line, so two
            // assets give four newline-joined lines. Each anchor links to the same image file it
            // displays.
            BodyItemType.GALLERY -> {
                val html = mutableListOf<String>()

                html.add("<div class='gallery-slider'>" +
                    "<ul>")

                for (asset in assets) {
                    // The caption and alt attributes go before src, so an asset with neither
                    // yields "<img  src=...", with two spaces.
                    val additionalAttr = additionalAttributes(asset)
                    html.add("<li>" +
                        "<a href='images/${asset.relativePath}'>" +
                        "<img $additionalAttr src='images/${asset.relativePath}'>" +
                        "</a>" +
                        "</li>")
                }

                html.add("</ul>" +
                    "</div>")

                html.joinToString("\n")
            }

            BodyItemType.AUDIO -> {
                // The Theme flag chooses between custom player markup and a native audio element.
                // Only the first asset is played, and a null bundleId is formatted by
                // String.format as the text "null".
                if (Theme.getInstance().getBoolean("modules.page.nxaudioplayer")) {
                    String.format(
                        "<div class='nxaudio' file='audio/%s' " +
                            "bundle='%s'>" +
                            "<div class='nxa-play-pause'></div>" +
                            "<div class='nxa-track-title-container'>" +
                            "<div class='nxa-track-title'>%s</div>" +
                            "<div class='nxa-time-remaining'></div>" +
                            "</div>" +
                            "<div class='nxa-fullscreen'></div>" +
                            "</div>",
                        assets[0].relativePath,
                        bundleId,
                        caption ?: ""
                    )
                } else {
                    // The caption is placed raw after the audio element; unlike the image and
                    // video attributes, its quotes are not escaped.
                    String.format(
                        "<div class='app-audio'>" +
                            "<audio src='audio/%s' controls></audio>" +
                            "%s" +
                            "</div>",
                        assets[0].relativePath,
                        caption ?: "")
                }
            }

            BodyItemType.VIDEO -> {
                // The asset caption becomes the alt attribute with quotes turned into &apos;. With
                // no caption, alt is empty and the tag keeps two spaces before controls.
                val alt = assets[0].caption?.let { String.format("alt='%s'", it.replace("'", "&apos;")) } ?: ""
                String.format(
                    "<div class='app-video'>" +
                        "<video src='video/%s' %s controls></video>" +
                        "</div>",
                    assets[0].relativePath,
                    alt
                )
            }

            // The caption is the link text and data follows a " - " separator. For example, path
            // "a.pdf", a null caption and data "x" give an empty link followed by " - x".
            BodyItemType.DOCUMENT -> {
                String.format("<div class='app-document'><a href='documents/%s'>%s</a> - %s</div>",
                    assets[0].relativePath,
                    caption ?: "",
                    data)
            }

            // Needs at least two assets, because assets[1] throws IndexOutOfBoundsException
            // otherwise. The fromJson FADER branch always supplies exactly two. Only the "before"
            // image gets the alt text.
            BodyItemType.FADER -> {
                val beforeAsset = assets[0]
                val afterAsset = assets[1]

                String.format(
                    "<div class='two-image-fader'>" +
                        "<div class='fader-images'>" +
                        "<img src='images/%s' alt='%s'>" +
                        "<img src='images/%s'>" +
                        "</div>" +
                        "%s" +
                        "</div>",
                    beforeAsset.relativePath,
                    altText ?: "",
                    afterAsset.relativePath,
                    caption?.let {
                        // The caption div is added only when a caption exists; otherwise the fader
                        // ends right after the images.
                        String.format(
                            "<div class='fader-caption'>%s</div>",
                            it
                        )
                    } ?: ""
                )
            }

            BodyItemType.FILTER -> {
                val button = caption ?: "(null)"
                String.format(
                    "<button class='photo-filter-button'>" +
                        "<a href='wt://souvenir/%s/%s'>%s</a>" +
                        "</button>",
                    bundleId ?: "",
                    data,
                    button)
            }

            else -> null
        }
    }

    companion object {
        /**
         * The asset is typed TopGalleryImage and data keeps the full URL. width and height are
         * stored only when both are given. disableCaption drops the caption but still keeps
         * altText.
         */
        fun fromImage(
            urlString: String,
            altText: String?,
            width: Int? = null,
            height: Int? = null,
            disableCaption: Boolean = false
        ): BundleBodyItem {
            val asset = DownloadableAsset(
                filenameFromUrlString(urlString),
                urlString,
                DownloadableAsset.ContentType.TopGalleryImage
            )
            val info = mutableMapOf<String, String>()
            if (width != null && height != null) {
                info["width"] = width.toString()
                info["height"] = height.toString()
            }
            return BundleBodyItem(
                type = BodyItemType.IMAGE,
                data = urlString,
                assets = listOf(asset),
                caption = if (disableCaption) null else altText,
                altText = altText,
                info = info,
            )
        }

        /**
         * Has no assets, so toHtml returns null for it; the markup stays in data.
         */
        fun fromHTML(html: String): BundleBodyItem {
            return BundleBodyItem(
                type = BodyItemType.HTML,
                data = html,
                assets = listOf(),
                caption = null,
                altText = null,
                info = mutableMapOf(),
            )
        }

        /**
         * getString throws JSONException if "data" or "type" is missing. The IMAGE, AUDIO, VIDEO
         * and FADER branches use the translated data and store "" as data, keeping the URL only in
         * the asset. The remaining branches keep rawData untranslated.
         */
        fun fromJson(itemBodyData: JSONObject): BundleBodyItem {
            val rawData = itemBodyData.getString("data")
            val data: String = Localiser.translate(rawData)
            val type = typeFromString(itemBodyData.getString("type"))
            return when (type) {
                BodyItemType.IMAGE -> {
                    val asset = DownloadableAsset(
                        filenameFromUrlString(data),
                        data,
                        DownloadableAsset.ContentType.Image,
                    )
                    val caption = captionFromJSON(itemBodyData)
                    val altText = altTextFromJSON(itemBodyData)
                    BundleBodyItem(
                        type = type,
                        data = "",
                        assets = listOf(asset),
                        caption = caption,
                        altText = altText,
                    )
                }

                BodyItemType.AUDIO -> {
                    val asset = DownloadableAsset(
                        filenameFromUrlString(data),
                        data,
                        DownloadableAsset.ContentType.Audio,
                    )
                    val caption = captionFromJSON(itemBodyData)
                    val altText = altTextFromJSON(itemBodyData)
                    BundleBodyItem(
                        type = type,
                        data = "",
                        assets = listOf(asset),
                        caption = caption,
                        altText = altText,
                    )
                }

                BodyItemType.VIDEO -> {
                    val asset = DownloadableAsset(
                        filenameFromUrlString(data),
                        data,
                        DownloadableAsset.ContentType.Video,
                    )
                    val caption = captionFromJSON(itemBodyData)
                    val altText = altTextFromJSON(itemBodyData)
                    BundleBodyItem(
                        type = type,
                        data = "",
                        assets = listOf(asset),
                        caption = caption,
                        altText = altText,
                    )
                }

                BodyItemType.FADER -> {
                    // For faders, data is itself a JSON object whose "before" and "after" keys
                    // hold the two image URLs. A missing key throws.
                    val raw = JSONObject(data)
                    val asset1 = DownloadableAsset(
                        filenameFromUrlString(raw.getString("before")),
                        raw.getString("before"),
                        DownloadableAsset.ContentType.Image,
                    )
                    val asset2 = DownloadableAsset(
                        filenameFromUrlString(raw.getString("after")),
                        raw.getString("after"),
                        DownloadableAsset.ContentType.Image,
                    )
                    val caption = captionFromJSON(itemBodyData)
                    val altText = altTextFromJSON(itemBodyData)
                    BundleBodyItem(
                        type = type,
                        data = "",
                        assets = listOf(asset1, asset2),
                        caption = caption,
                        altText = altText,
                    )
                }

                BodyItemType.YOUTUBE -> {
                    val youtubeID = rawData.substringAfterLast("=")
                    val caption = captionFromJSON(itemBodyData)
                    BundleBodyItem(
                        type = type,
                        data = youtubeID,
                        assets = listOf(),
                        caption = caption,
                        altText = null,
                    )
                }

                BodyItemType.HTML -> {
                    BundleBodyItem(
                        type = type,
                        data = rawData,
                        assets = listOf(),
                        caption = null,
                        altText = null,
                    )
                }

                BodyItemType.COLLAPSE -> {
                    BundleBodyItem(
                        type = type,
                        data = rawData,
                        assets = listOf(),
                        caption = null,
                        altText = null,
                    ).apply {
                        // Both headers must be present for collapse items, since getString throws
                        // when a key is absent.
                        info["revealHeader"] = Localiser.translate(itemBodyData.getString("revealHeader"))
                        info["hideHeader"] = Localiser.translate(itemBodyData.getString("hideHeader"))
                    }
                }

                else -> {
                    // Covers FILTER and UNSUPPORTED. These keep rawData and have no assets.
                    BundleBodyItem(
                        type = type,
                        data = rawData,
                        assets = listOf(),
                        caption = null,
                        altText = null,
                    )
                }
            }
        }

        private fun typeFromString(string: String): BodyItemType {
            // Matching is exact and case-sensitive. Note that "videos" is plural. Any other string
            // becomes UNSUPPORTED instead of throwing, and GALLERY and DOCUMENT are never produced
            // here.
            return when (string) {
                "image" -> BodyItemType.IMAGE
                "audio" -> BodyItemType.AUDIO
                "fader" -> BodyItemType.FADER
                "html" -> BodyItemType.HTML
                "videos" -> BodyItemType.VIDEO
                "collapse" -> BodyItemType.COLLAPSE
                "photo-filter" -> BodyItemType.FILTER
                "youtube" -> BodyItemType.YOUTUBE
                else -> BodyItemType.UNSUPPORTED
            }
        }

        private fun captionFromJSON(itemBodyData: JSONObject): String? {
            // "text" takes priority over "caption", and keys holding JSON null are treated as
            // absent.
            val result: String? = if (itemBodyData.has("text") && !itemBodyData.isNull("text")) {
                itemBodyData.getString("text")
            } else if (itemBodyData.has("caption") && !itemBodyData.isNull("caption")) {
                itemBodyData.getString("caption")
            } else null
            // Only an exactly empty string is rejected. A whitespace-only value passes this check
            // and is trimmed afterwards.
            if (result == null || result == "") return null

            return Localiser.translate(result.trim())
        }

        private fun altTextFromJSON(itemBodyData: JSONObject): String? {
            val result: String? =
                if (itemBodyData.has("altText") && !itemBodyData.isNull("altText")) {
                    itemBodyData.getString("altText")
                } else null
            // An absent or empty altText falls back to the caption, so JSON items without altText
            // get their caption as alt text.
            if (result == null || result == "") return captionFromJSON(itemBodyData)

            return Localiser.translate(result.trim())
        }

        fun filenameFromUrlString(urlString: String): String {
            // A blank URL yields an empty filename, which skips both hashing and flattening.
            if (urlString.isBlank()) {
                return ""
            }
            return if (Theme.getInstance().getBoolean("modules.updater.sha1_filenames")) {
                val extension = File(urlString).extension
                // Keep the _fade suffix in the hashed filename
                val isSpecialFade = urlString.endsWith("_fade.${extension}")
                val sha1 = sha1(urlString)
                if (sha1 != null) {
                    if (isSpecialFade) {
                        "${sha1}_fade.${extension}"
                    } else {
                        "${sha1}.${extension}"
                    }
                } else {
                    // fall back to the plain filename if SHA-1 hashing fails
                    urlString.replace(":", "___").replace("/", "_")
                }
            } else {
                urlString.replace(":", "___").replace("/", "_")
            }
        }

        fun sha1(input: String): String? {
            return try {
                // Kotlin's toByteArray encodes the string as UTF-8, so the same URL always yields
                // the same hash.
                val bytes = MessageDigest.getInstance("SHA-1").digest(input.toByteArray())
                // Signum 1 keeps the number positive, so no minus sign appears. toString(16) drops
                // leading zero digits, which is why the loop pads back to the 40 hex digits of a
                // 160-bit digest.
                BigInteger(1, bytes).toString(16).let {
                    // Pad with '0' until string is length 40
                    var paddedString = it
                    while (paddedString.length < 40) {
                        paddedString = "0${paddedString}"
                    }
                    paddedString
                }
            } catch (ex: NoSuchAlgorithmException) {
                // A null result makes filenameFromUrlString fall back to the flattened URL.
                null
            }
        }
    }
}
