/*
 * Turns each entry of a WordPress taxonomy into a page bundle that is written to disk and indexed
 * in the bundle database, and returns the new bundle ids. For each entry, createBundles sets the
 * bundle's header fields, builds HTML body items and an optional gallery, and passes them to
 * PageBundleWriter. It then replaces the entry's database record and adds taxonomy, category, date
 * and image rows. After the loop it records the taxonomy's categories. The BundleFileManager built
 * from basePath is shared with the writer, so bundles land under that path.
 */
package uk.co.lanbetro.core.wordpress

import android.content.Context

import java.util.Date

import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.BundleBodyItemFactory
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.MediaItem
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.helpers.StringUtils
import uk.co.lanbetro.core.model.PageBundle

class WordPressBundleCreator(context: Context, basePath: String) {

    private val context: Context
    private val fileManager: BundleFileManager
    private val htmlGenerator: WordPressHTML
    /**
     * Its language is the folder prefix used for the image file names recorded in the database
     * below.
     */
    val pageBundleWriter: PageBundleWriter

    init {
        // The application context is kept instead of the passed one, so a short-lived context such
        // as an Activity is not held.
        this.context = context.applicationContext
        this.fileManager = BundleFileManager(context, basePath)
        this.htmlGenerator = WordPressHTML(context)
        this.pageBundleWriter = PageBundleWriter(this.fileManager)
    }

    fun createBundles(taxonomy: WordPressTaxonomy, taxonomyName: String, allEntries: List<WordPressEntry>): List<String> {
        val db = BundleDatabase.getInstance()
        val result = ArrayList<String>()

        for (entry in taxonomy.entries) {
            val bundle: PageBundle
            val kind: String

            // An entry is a place only when both coordinates resolve, with metadata values taking
            // precedence. For example, a null metadata latitude and an entry latitude of 51.5
            // resolves to 51.5.
            if ((entry.metadata.latitude ?: entry.latitude) != null &&
                    (entry.metadata.longitude ?: entry.longitude) != null) {
                kind = "place"
            } else {
                kind = "page"
            }

            // The id joins kind, slug and entry id. For example, "place", "harbour" and 12 give
            // "place-harbour-12__wp__".
            bundle = PageBundle(context, "$kind-${entry.slug}-${entry.entryId}__wp__", "PageBundles")
            bundle.type = if (kind == "page") PageBundle.PAGE_TYPE_PAGE else PageBundle.PAGE_TYPE_PLACE

            if ((entry.metadata.latitude ?: entry.latitude) != null &&
                    (entry.metadata.longitude ?: entry.longitude) != null) {
                bundle.latitude = (entry.metadata.latitude ?: entry.latitude)!!
                bundle.longitude = (entry.metadata.longitude ?: entry.longitude)!!
                // Only bundles with both coordinates are put on the default map.
                bundle.setIncludeInDefaultMap(true)
            }

            bundle.title = StringUtils.parseUnicode(entry.title)
            bundle.section = taxonomyName
            // Badge groups are the slugs of the taxonomy categories the entry belongs to, followed
            // by the taxonomy name.
            bundle.badgeGroups = (badgeGroupNames(entry, taxonomy.categories) + taxonomyName).toTypedArray()

            val bodyItems = ArrayList<BundleBodyItem>()
            val assetImages = ArrayList<WordPressImage>()
            val assets = ArrayList<DownloadableAsset>()

            entry.images?.let { images ->
                val mediaItems = ArrayList<MediaItem>()
                // Only "full" and "thumbnail" sizes are recorded, and only full ones enter the
                // gallery, so an entry with only thumbnails gets no gallery item.
                images.forEach { imageList ->
                    imageList.forEach { image ->
                        if (listOf("full", "thumbnail").contains(image.sizeName)) {
                            assetImages.add(image)
                            if (image.sizeName == "full") {
                                mediaItems.add(MediaItem(image.url, null, image.altText, null))
                            }
                        }
                    }
                }

                if (mediaItems.isNotEmpty()) {
                    BundleBodyItemFactory.imageGalleryItem(mediaItems)?.let { item ->
                        bodyItems.add(item)
                        // The gallery's assets go to the writer together with the body items.
                        assets.addAll(item.assets)
                    }
                }
            }

            // The body follows the gallery, when present, in this order: entry HTML or an empty
            // string, favourites button, book-now button, contacts, related places.
            bodyItems.add(BundleBodyItem.fromHTML(entry.html ?: ""))
            bodyItems.add(BundleBodyItem.fromHTML(WordPressHTML.htmlForFavouritesButton()))
            bodyItems.add(BundleBodyItem.fromHTML(htmlGenerator.htmlForBookNowButton(entry)))
            bodyItems.add(BundleBodyItem.fromHTML(htmlGenerator.htmlForContacts(entry)))

            // When the first category id is -1, related places come from allEntries instead of
            // this taxonomy. An empty categoryIds gives null, which is not -1, so the taxonomy
            // entries are used.
            if (entry.categoryIds.firstOrNull() != -1) {
                bodyItems.add(BundleBodyItem.fromHTML(htmlGenerator.htmlForRelatedPlaces(entry, taxonomy.entries)))
            } else {
                bodyItems.add(BundleBodyItem.fromHTML(htmlGenerator.htmlForRelatedPlaces(entry, allEntries)))
            }

            this.pageBundleWriter.writeBundle(bundle, bodyItems, assets)

            // Deleting first means that re-creating a bundle replaces its earlier record.
            db?.deleteBundle(bundle.bundleId)
            // When the metadata has no date, the bundle's subtitle is used.
            val publicationDate = entry.metadata.date ?: bundle.subtitle
            // The text column is the HTML with tags removed by a regex. A missing coordinate is
            // stored as 0.0.
            db?.addBundle(bundle.bundleId, kind, bundle.title, publicationDate, entry.html?.replace("<[^>]+>".toRegex(), "") ?: "", entry.metadata.latitude ?: entry.latitude ?: 0.0, entry.metadata.longitude ?: entry.longitude ?: 0.0)
            db?.addBundleMetadata(bundle.bundleId, "taxonomy", "name", taxonomyName)

            // One category row is written per category id, stored as its decimal string.
            for (categoryId in entry.categoryIds) {
                db?.addBundleMetadata(bundle.bundleId, "category", "name", categoryId.toString())
            }

            // Dates are written only when both are present and non-zero, and only if the database
            // has a formatter. They are treated as seconds and multiplied by 1000 for Date, so
            // 1700000000 becomes 1700000000000 ms.
            if (entry.metadata.startDate != null && entry.metadata.startDate != 0L && entry.metadata.endDate != null && entry.metadata.endDate != 0L) {
                db?.let {
                    db.dateFormatter?.let { formatter ->
                        db.addBundleMetadata(bundle.bundleId, "dates", "start", formatter.format(Date(1000 * entry.metadata.startDate!!)))
                        db.addBundleMetadata(bundle.bundleId, "dates", "end", formatter.format(Date(1000 * entry.metadata.endDate!!)))
                    }
                }
            }

            // The id is added only after the bundle has been written and indexed.
            result.add(bundle.bundleId)

            for (image in assetImages) {
                // The thumbnail becomes the badge file. Full images go under contents/images by
                // their URL file name. Both are in the bundle's language folder, where it reads them.
                val filename = if (image.sizeName == "thumbnail") {
                    "${pageBundleWriter.language}/badge@2x.${image.fileExtension()}"
                } else {
                    "${pageBundleWriter.language}/contents/images/${BundleBodyItem.filenameFromUrlString(image.url)}"
                }

                // Each row links the bundle, size name, remote URL, local path and file size.
                db?.addImage(bundle.bundleId, "bundle", image.sizeName, image.url, filename, image.fileSize, null)
            }
        }

        for (category in taxonomy.categories) {
            // Each category is stored with the first thumbnail from its "image" list, or null when
            // there is none.
            db?.addCategory(category.categoryId.toString(), taxonomyName, StringUtils.parseUnicode(category.name), category.images?.get("image")?.firstOrNull { image ->
                image.sizeName == "thumbnail" })
        }

        return result
    }

    private fun badgeGroupNames(entry: WordPressEntry, categories: List<WordPressCategory>): List<String> {
        // Order follows the categories list, not the entry's categoryIds.
        return categories.filter { category ->
            entry.categoryIds.contains(category.categoryId) }.map { wordPressCategory ->
            wordPressCategory.slug
        }
    }
}
