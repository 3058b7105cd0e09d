package uk.co.lanbetro.core

import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle

/**
 * Updates the bundle database with the pages, places and trails stored on the device so they
 * can be queried to display in the app.
 */
class CmsDatabaseUpdater {
    /**
     * Read once when the updater is built, so if no database exists at that point every update on
     * this instance does nothing.
     */
    private val database: BundleDatabase? = BundleDatabase.getInstance()

    /**
     * Update the database with a Page or Place.
     * @param pagePlace The bundle to insert.
     */
    fun updateBundle(pagePlace: PageBundle) {
        if (database == null) {
            return
        }

        // A bundle with no content items is not written, and any record it already has is left as
        // it is.
        val items = pagePlace.contentItems ?: return

        // Extract and combine the HTML content.
        val htmlItems = items.filter {
            it.type === ContentType.HTML && !(it.data as List<*>?).isNullOrEmpty()
        }

        // Only the first element of each HTML item's data is used, and null first elements are
        // dropped. The pieces are joined with single spaces, e.g. "<p>A</p>" and "<p>B</p>" give
        // "<p>A</p> <p>B</p>".
        val combined = htmlItems.mapNotNull { it.data!![0] as String? }.joinToString(" ")


        // Clean it up by removing HTML tags.
        val content = combined.replace("<[^>]+>".toRegex(), "")

        val bundleId = pagePlace.bundleId
        // Deleting first means repeated updates for the same bundleId leave one record, not
        // duplicates.
        database?.deleteBundle(bundleId)

        val bundleType = if (pagePlace.isPage) "page" else "place"
        database?.addBundle(
                bundleId,
                bundleType,
                pagePlace.title,
                pagePlace.subtitle ?: pagePlace.description,
                content,
                pagePlace.latitude,
                pagePlace.longitude
        )

        pagePlace.badgeGroups?.let { groups ->
            for (group in groups) {
                // Each badge group becomes its own "tag"/"name" row, so a repeated group is added
                // twice.
                database?.addBundleMetadata(bundleId, "tag", "name", group)
            }
        }
    }

    /**
     * Update the database with a Trail.
     * @param trail The bundle to update.
     */
    fun updateTrail(trail: TrailBundle) {
        if (database == null) {
            return
        }

        val bundleId = trail.bundleId
        database?.deleteBundle(bundleId)
        // Trails store no body text, and the route description takes the subtitle slot.
        database?.addBundle(
                bundleId,
                "trail",
                trail.title,
                trail.routeDescription,
                null,
                trail.latitude,
                trail.longitude
        )

        trail.badgeGroups?.let { groups ->
            for (group in groups) {
                database.addBundleMetadata(bundleId, "tag", "name", group)
            }
        }
    }
}
