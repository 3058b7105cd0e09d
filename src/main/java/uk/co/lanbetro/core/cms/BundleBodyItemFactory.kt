/*
 * Builds BundleBodyItem values, each tagged with a BodyItemType, from raw inputs such as HTML
 * text, URL strings, media lists and links. Any builder that references a file wraps each URL in a
 * DownloadableAsset whose filename comes from BundleBodyItem.filenameFromUrlString. The builders
 * are stateless companion functions that share no state and need no call order. The media-list
 * builders return null instead of an item when their input cannot form one.
 */
package uk.co.lanbetro.core.cms

import uk.co.lanbetro.core.cms.DownloadableAsset.ContentType

class BundleBodyItemFactory {
    companion object {
        fun htmlItem(text: String): BundleBodyItem = BundleBodyItem(
            type = BodyItemType.HTML,
            data = text,
            assets = emptyList(),
            caption = null,
            altText = null
        )

        /**
         * The title goes into data and the caption is always the fixed text "PDF", with the single
         * asset typed as Document.
         */
        fun pdfItem(title: String, urlString: String): BundleBodyItem {
            val asset = DownloadableAsset(
                filename = BundleBodyItem.filenameFromUrlString(urlString),
                urlString = urlString,
                contentType = ContentType.Document
            )
            return BundleBodyItem(
                type = BodyItemType.DOCUMENT,
                data = title,
                assets = listOf(asset),
                caption = "PDF",
                altText = null
            )
        }

        fun imageItem(urlString: String, altText: String?, caption: String?): BundleBodyItem {
            val asset = DownloadableAsset(
                filename = BundleBodyItem.filenameFromUrlString(urlString),
                urlString = urlString,
                contentType = ContentType.TopGalleryImage
            )

            // SVG images are inlined into HTML rather than shown as an image item
            return if (urlString.endsWith(".svg")){
                BundleBodyItem(
                    type = BodyItemType.HTML,
                    data = "%%include:${asset.relativePath}%%",
                    assets = listOf(asset),
                    caption = null,
                    altText = null
                )
            } else {
                // Data stays empty because the image URL travels in the asset, and caption and alt
                // text are passed through unchanged.
                BundleBodyItem(
                    type = BodyItemType.IMAGE,
                    data = "",
                    assets = listOf(asset),
                    caption = caption,
                    altText = altText
                )
            }
        }

        /**
         * An empty list gives null. Each MediaItem's mediaId serves both as the download URL and
         * as the source of the filename.
         */
        fun photoFilterItem(filterId: String, media: List<MediaItem>): BundleBodyItem? {
            if (media.isEmpty()) return null

            val downloads = media.map { item ->
                DownloadableAsset(
                    filename = BundleBodyItem.filenameFromUrlString(item.mediaId),
                    urlString = item.mediaId,
                    contentType = ContentType.TopGalleryImage
                ).apply {
                    // Each asset keeps its own caption and alt text, and the item's caption is
                    // then taken from the first asset.
                    this.caption = item.caption
                    altText = item.altText
                }
            }

            return BundleBodyItem(
                type = BodyItemType.FILTER,
                data = filterId,
                assets = downloads,
                caption = downloads.firstOrNull()?.caption,
                altText = null
            )
        }

        /**
         * Assets are built exactly as in photoFilterItem, but the gallery item itself carries no
         * caption, leaving captions on the individual assets.
         */
        fun imageGalleryItem(media: List<MediaItem>): BundleBodyItem? {
            if (media.isEmpty()) return null

            val downloads = media.map { item ->
                DownloadableAsset(
                    filename = BundleBodyItem.filenameFromUrlString(item.mediaId),
                    urlString = item.mediaId,
                    contentType = ContentType.TopGalleryImage
                ).apply {
                    this.caption = item.caption
                    altText = item.altText
                }
            }

            return BundleBodyItem(
                type = BodyItemType.GALLERY,
                data = "",
                assets = downloads,
                caption = null,
                altText = null
            )
        }

        /**
         * Only exactly two media entries pass, so lists of one or three return null. The assets
         * are typed Image and get no per-asset captions, giving the same FADER shape as faderItem.
         */
        fun imageCompareItem(media: List<MediaItem>, caption: String?): BundleBodyItem? {
            if (media.size != 2) return null
            val downloads = media.map { item ->
                DownloadableAsset(
                    filename = BundleBodyItem.filenameFromUrlString(item.mediaId),
                    urlString = item.mediaId,
                    contentType = ContentType.Image
                )
            }

            return BundleBodyItem(
                type = BodyItemType.FADER,
                data = "",
                assets = downloads,
                caption = caption,
                altText = null
            )
        }

        fun audioItem(urlString: String, caption: String?): BundleBodyItem {
            val asset = DownloadableAsset(
                filename = BundleBodyItem.filenameFromUrlString(urlString),
                urlString = urlString,
                contentType = ContentType.Audio
            )
            return BundleBodyItem(
                type = BodyItemType.AUDIO,
                data = "",
                assets = listOf(asset) ,
                caption = caption,
                altText = null
            )

        }

        fun videoItem(urlString: String, caption: String?): BundleBodyItem {
            val asset = DownloadableAsset(
                filename = BundleBodyItem.filenameFromUrlString(urlString),
                urlString = urlString,
                contentType = ContentType.Video
            )
            return BundleBodyItem(
                type = BodyItemType.VIDEO,
                data = "",
                assets = listOf(asset) ,
                caption = caption,
                altText = null
            )
        }

        /**
         * No asset is downloaded; the video id alone is kept in data.
         */
        fun youtubeItem(videoId: String, caption: String?): BundleBodyItem {
            return BundleBodyItem(
                type = BodyItemType.YOUTUBE,
                data = videoId,
                assets = emptyList(),
                caption = caption,
                altText = null
            )
        }

        /**
         * Both headers go into the info map under the keys "revealHeader" and "hideHeader", while
         * the collapsible body goes into data.
         */
        fun textCollapseItem(revealHeader: String, collapseHeader: String, contents: String): BundleBodyItem {
            val extra = mutableMapOf<String, String>()
            extra["revealHeader"] = revealHeader
            extra["hideHeader"] = collapseHeader

            return BundleBodyItem(
                type = BodyItemType.COLLAPSE,
                data = contents,
                assets = emptyList(),
                caption = null,
                altText = null,
                info = extra
            )
        }

        fun buttonItem(links: List<LinkItem>): BundleBodyItem {
            val buttons = mutableListOf<String>()
            buttons.add("<div class='button-list'>")
            links.forEach {
                val linkUrl =  it.customLink ?: if (it.typeId != null) {
                    "wt://${it.type}/${it.typeId}"
                } else {
                    "wt://${it.type}"
                }
                buttons.add("<button><a href='$linkUrl${if (it.reuseview && it.customLink == null) "?reuseview" else ""}'>${it.text}</a></button>")
            }
            buttons.add("</div>")
            // Lines are joined with newlines, so an empty links list still yields the opening and
            // closing div lines.
            return BundleBodyItem(
                type = BodyItemType.HTML,
                data = buttons.joinToString("\n"),
                assets = emptyList(),
                caption = null,
                altText = null
            )
        }

        /**
         * The two assets keep the argument order as first and second image. The result is FADER
         * like imageCompareItem but also carries altText.
         */
        fun faderItem(image1UrlString: String, image2UrlString: String, caption: String?, altText: String?): BundleBodyItem {
            val asset1 = DownloadableAsset(
                filename = BundleBodyItem.filenameFromUrlString(image1UrlString),
                urlString = image1UrlString,
                contentType = ContentType.Image,
            )
            val asset2 = DownloadableAsset(
                filename = BundleBodyItem.filenameFromUrlString(image2UrlString),
                urlString = image2UrlString,
                contentType = ContentType.Image
            )
            return BundleBodyItem(
                type = BodyItemType.FADER,
                data = "",
                assets = listOf(asset1, asset2),
                caption = caption,
                altText = altText
            )
        }
    }
}
