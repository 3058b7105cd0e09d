/*
 * Turns one PageBundle and its body items into files: createBundleFolders makes the media folders,
 * a metadata JSON is built and written, and indexHtml renders the items as HTML for
 * contents/index.html. The returned map gives the folder for each PathType, where assets of that
 * kind belong. Places add location, pin, badge and beacon fields to the metadata; plain pages do
 * not. A JSONException stops the metadata at the failing field, but whatever was built before it
 * is still written.
 */
package uk.co.lanbetro.core.cms

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.model.ContentItemCollection
import uk.co.lanbetro.core.model.PageBundle

/**
 * Writes PageBundles/<bundleId>/<language>/metadata.json and contents/index.html, the page that
 * WebUtil shows, and makes the contents folders the assets go in.
 */
class PageBundleWriter(aFileManager: FileManager) : BundleWriter(aFileManager) {
    val bundlesRootPath
        get() = PageBundle.CONTAINER

    fun writeBundle(bundle: PageBundle, bodyItems: List<BundleBodyItem>, assets: List<DownloadableAsset>): Map<PathType, String> {
        val basePath = "$bundlesRootPath/${bundle.bundleId}"
        val enBasePath = "$basePath/$language"
        // After this, contents/images and the other media folders exist, which is also what lets
        // index.html be written below without making contents first.
        val paths = createBundleFolders(basePath, enBasePath)

        val json = JSONObject()
        try {
            json.put("title", bundle.title)
            json.put("version", 1)
            json.put("order", bundle.order)
            json.put("section", bundle.section)
            json.put("pinOnly", bundle.isPinOnly)
            json.put("subtitle", bundle.subtitle)
            json.put("contentItems", ContentItemCollection.jsonArrayFromBodyItems(bodyItems, assets))
            // Null tag lists become empty arrays so the key is always present, because org.json
            // drops a key that is put with a null value.
            json.put("badgeGroups", JSONArray(bundle.badgeGroups?.toList() ?: emptyList<String>()))
            json.put("tour", JSONArray(bundle.applicableContentThemeIds ?: emptyList<String>()))
            json.put("type", if (bundle.isPlace) PageBundle.TYPE_PLACE else PageBundle.TYPE_PAGE)
            if (bundle.isPlace) {
                json.put("latitude", bundle.latitude)
                json.put("longitude", bundle.longitude)
                json.put("triggerRadius", bundle.triggerRadius)
                // The reader needs the key; a place without a pin of its own gets an empty name.
                json.put("pinName", bundle.pinName ?: "")
                json.put("hasBadge", bundle.hasBadge())
                json.put("beacon", bundle.beaconId)
                json.put("onMap", bundle.isIncludeInDefaultMap)
                json.put("mediaLibraryPinName", bundle.mediaLibraryPin)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        fileManager.writeToFile(json, "$enBasePath/metadata.json")
        // index.html is plain text, not JSON, so it is written through the File directly instead
        // of writeToFile.
        fileManager.fileFromRelativePath("$enBasePath/contents/index.html").writeText(indexHtml(bundle, bodyItems, assets))

        return paths
    }

    /**
     * Gallery images that no body item shows itself (the CMS v1 and feed galleries) open the page
     * as a slider; the body items follow in order.
     */
    private fun indexHtml(bundle: PageBundle, bodyItems: List<BundleBodyItem>, assets: List<DownloadableAsset>): String {
        val html = mutableListOf<String>()
        val bodyAssets = bodyItems.flatMap { it.assets }
        // Only top gallery images that no body item already carries are kept, so an image shown in
        // the body is not repeated in the slider.
        val topGallery = assets.filter { it.contentType == DownloadableAsset.ContentType.TopGalleryImage && it !in bodyAssets }
        if (topGallery.isNotEmpty()) {
            BundleBodyItem(BodyItemType.GALLERY, "", topGallery, null, null).toHtml(bundle.bundleId)?.let { html.add(it) }
        }

        for (item in bodyItems) {
            when (item.type) {
                BodyItemType.HTML -> html.add(item.data)
                BodyItemType.IMAGE -> item.assets.firstOrNull()?.let {
                    // Single quotes are escaped because the attribute is single-quoted, e.g. alt
                    // text Tom's becomes Tom&#39;s. The caption stands in when there is no alt
                    // text.
                    val alt = (item.altText ?: item.caption ?: "").replace("'", "&#39;")
                    // The src is relative to index.html inside contents, so it points into
                    // contents/images.
                    html.add("<div class='app-image'><img src='images/${it.relativePath}' alt='$alt'>" +
                        (item.caption?.let { caption -> "<div class='app-image-caption'>$caption</div>" } ?: "") + "</div>")
                }
                BodyItemType.YOUTUBE -> html.add("<div class='app-youtube'>" +
                    "<iframe src='https://www.youtube.com/embed/${item.data}' frameborder='0' allowfullscreen></iframe>" +
                    (item.caption?.let { "<div class='app-youtube-caption'>$it</div>" } ?: "") + "</div>")
                BodyItemType.COLLAPSE -> {
                    // reveal is escaped only where it goes into the data-reveal attribute; the
                    // header's visible text keeps it as given.
                    val reveal = item.info["revealHeader"] ?: ""
                    val hide = (item.info["hideHeader"] ?: "").replace("'", "&#39;")
                    html.add("<div class='collapsible'>" +
                        "<div class='collapsible-header' data-reveal='${reveal.replace("'", "&#39;")}' data-hide='$hide'>$reveal</div>" +
                        "<div class='collapsible-content'>${item.data}</div>" +
                        "</div>")
                }
                else -> item.toHtml(bundle.bundleId)?.let { html.add(it) }
            }
        }

        // One fragment per line; with no gallery and no items the page is empty.
        return html.joinToString("\n")
    }
}
