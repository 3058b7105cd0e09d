/*
 * Turns CMS JSON describing pages, places and trails into bundle folders on disk, database records
 * and a list of remote assets still to be resolved or downloaded. A run creates pages, then
 * places, then trails, then rebuilds the badge bundle from the page and place bundles read back
 * from disk, and finally deletes bundle folders that this instance did not produce. Each bundle's
 * assets get local file paths from the folder map its writer returns, and they collect in
 * allAssets, which is handed to the completion callback. createdBundleIds and allAssets are only
 * ever appended to, so repeated runs on one instance carry over earlier ids and assets.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.CmsDatabaseUpdater
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentItemCollection
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.utils.ColorUtils

class NewApiBundleCreator(
    private val context: Context,
    fileManager: FileManager
) {
    /**
     * The three writers share one FileManager, so their bundle roots resolve against the same
     * storage.
     */
    private val pageBundleWriter = PageBundleWriter(fileManager)
    private val trailBundleWriter = TrailBundleWriter(fileManager)
    private val badgeBundleWriter = BadgeBundleWriter(fileManager)

    /**
     * Reuses the existing BundleDatabase singleton when there is one and only sets it up
     * otherwise; cleanUpOldBundles deletes records through it.
     */
    private val database: BundleDatabase = BundleDatabase.getInstance() ?: BundleDatabase.setup(context)
    private val cmsDatabaseUpdater = CmsDatabaseUpdater()

    /**
     * Ids of every bundle written by this instance; cleanUpOldBundles keeps only the folders whose
     * names appear here.
     */
    private val createdBundleIds = mutableListOf<String>()
    /**
     * Every asset resolved by updateAssets across all bundles, passed unchanged to the completion
     * callbacks.
     */
    private val allAssets = mutableListOf<DownloadableAsset>()

    /**
     * English is the default output language; createTranslatedBundles replaces it on all three
     * writers, and that choice stays for later calls.
     */
    init {
        pageBundleWriter.language = "en"
        trailBundleWriter.language = "en"
        badgeBundleWriter.language = "en"
    }

    /**
     * Any exception during parsing or writing is caught and reported as false, yet completion
     * still receives allAssets, which may hold assets from bundles written before the failure.
     */
    fun createBundles(
        json: String,
        progress: (message: String) -> Unit,
        completion: (success: Boolean, remoteAssets: List<DownloadableAsset>) -> Unit
    ) {
        val gson: Gson = Gson()

        val success: Boolean = try {
            // An empty "data" array is rewritten as an empty object before Gson maps it onto
            // BundlesWrapper.
            val jsonData = sanitisedData(json)
            val bundlesData = gson.fromJson<BundlesWrapper>(jsonData)
            createBundles(bundlesData)
            // The app version is stored only once every bundle step has finished without throwing.
            AppUpdatedHelper(context).storeCurrentAppVersion()
            true
        } catch (e: Exception) {
            print("Error parsing bundles JSON: $e")
            false
        }

        completion(success, allAssets)
    }

    /**
     * Writes the same bundle set from localised data; when the transformer returns null nothing is
     * written and completion gets false with an empty asset list.
     */
    fun createTranslatedBundles(
        localisationJson: String,
        translationJson: String,
        language: String,
        progress: (message: String) -> Unit,
        completion: (success: Boolean, remoteAssets: List<DownloadableAsset>) -> Unit
    ) {
        for (writer in listOf(pageBundleWriter, trailBundleWriter, badgeBundleWriter)) {
            writer.language = language
        }

        val transformer = LocalisationTransformer()
        val bundlesWrapper = transformer.getLocalisedData(localisationJson, translationJson)
        if (bundlesWrapper != null) {
            createBundles(bundlesWrapper)
            completion(true, allAssets)
        } else {
            completion(false, emptyList())
        }
    }

    /**
     * Badge groups must follow pages and places because they are rebuilt from those bundles on
     * disk, and clean-up must come last so createdBundleIds already names every bundle of this
     * run.
     */
    private fun createBundles(bundlesWrapper: BundlesWrapper) {
        createPages(bundlesWrapper.data.pages)
        createPlaces(bundlesWrapper.data.places)
        createTrails(bundlesWrapper.data.trails, bundlesWrapper.data.places)
        createBadgeGroups()
        cleanUpOldBundles()
    }

    // Pages

    private fun createPages(pages: List<PageBundleData>) {
        pages.forEach { createPage(it) }
    }

    /**
     * The bundle id is the type plus the CMS id, so page "42" becomes "page-42", which is also its
     * folder name checked during clean-up.
     */
    private fun createPage(pageData: PageBundleData) {
        val (bundle, bodyItems) = createPageBundle(
            type = "page",
            id = pageData.id,
            title = pageData.name,
            tags = pageData.tags,
            contentItems = pageData.content
        )
        // Pages carry no assets beyond those of their body items.
        writePagePlace(bundle, bodyItems, emptyList())
        createdBundleIds += bundle.bundleId
    }

    // Places

    private fun createPlaces(places: List<PlaceBundleData>) {
        places.forEach { createPlace(it) }
    }

    /**
     * Places are page bundles with a trigger radius, a location and default-map inclusion; a media
     * library pin, when resolvable, is also stored as the bundle's pin path.
     */
    private fun createPlace(placeData: PlaceBundleData) {
        val (bundle, bodyItems) = createPageBundle(
            type = "place",
            id = placeData.id,
            title = placeData.name,
            tags = placeData.tags,
            contentItems = placeData.content
        )

        bundle.triggerRadius = placeData.triggerRadius.toDouble()
        bundle.latitude = placeData.location.lat
        bundle.longitude = placeData.location.lng
        bundle.isIncludeInDefaultMap = true

        val assets: MutableList<DownloadableAsset> = mutableListOf()
        assetForMediaLibraryPin(placeData.pin)?.let {
            it.isMediaLibraryAsset = true
            bundle.mediaLibraryPin = it.relativePath
            assets.add(it)
        }
        createdBundleIds += bundle.bundleId
        writePagePlace(bundle, bodyItems, assets)
    }

    /**
     * Gathers every body item's assets plus the extras, writes the bundle, builds its content
     * items, updates the database and resolves the assets to local paths.
     */
    private fun writePagePlace(
        bundle: PageBundle,
        bodyItems: List<BundleBodyItem>,
        additionalAssets: List<DownloadableAsset>
    ) {
        val assets: MutableList<DownloadableAsset> = mutableListOf()
        bodyItems.forEach { assets.addAll(it.assets) }
        assets.addAll(additionalAssets)
        val firstImage = bodyItems.firstOrNull {
            it.type == BodyItemType.IMAGE || it.type == BodyItemType.GALLERY
        }
        // add returns true, so firstOrNull stops at the first asset of the first image or gallery
        // item; that asset's URL is added once more as the bundle's badge.png icon.
        firstImage?.assets?.firstOrNull {
            assets.add(DownloadableAsset("badge.png", it.url, DownloadableAsset.ContentType.Icon))
        }

        // The writer returns where each kind of file went; convertBundlePaths rekeys that by
        // folder name for updateAssets.
        val entryPaths = pageBundleWriter.writeBundle(bundle, bodyItems, assets)
        bundle.contentItems = ContentItemCollection.contentItemsFromBodyItems(bodyItems, assets)
        cmsDatabaseUpdater.updateBundle(bundle)
        allAssets.addAll(updateAssets(assets, convertBundlePaths(entryPaths)))
    }

    /**
     * Maps each CMS content item to a body item by type; unknown types are dropped, and items
     * lacking the data their type needs (no media, no YouTube id, no open label, no links) are
     * skipped.
     */
    private fun createPageBundle(
        type: String,
        id: String,
        title: String,
        tags: List<String>,
        contentItems: List<BundleContentItem>
    ): Pair<PageBundle, MutableList<BundleBodyItem>> {
        // Any type other than "page" yields a place bundle; both live under "PageBundles".
        val bundle = PageBundle(context, "$type-${id}", "PageBundles")
        bundle.type = if (type == "page") PageBundle.PAGE_TYPE_PAGE else PageBundle.PAGE_TYPE_PLACE
        bundle.title = title
        bundle.badgeGroups = tags.toTypedArray()

        val bodyItems = mutableListOf<BundleBodyItem>()
        contentItems.forEach { contentItem ->
            when (contentItem.type) {
                "text" ->
                    bodyItems += BundleBodyItemFactory.htmlItem(contentItem.html)
                "youtube" ->
                    contentItem.data.youtubeId?.let {
                        bodyItems += BundleBodyItemFactory.youtubeItem(it, contentItem.title)
                    }
                "image" ->
                    contentItem.media.firstOrNull()?.let {
                        bodyItems += BundleBodyItemFactory.imageItem(it.mediaId, it.altText, it.caption)
                    }
                "text-collapsible" ->
                    contentItem.data.open?.let {
                        // The close label falls back to the localised "TapToClose" string and then
                        // to fixed English text.
                        val close = contentItem.data.close ?: Localiser.stringForIdentifier("TapToClose") ?: "Tap to close"
                        bodyItems += BundleBodyItemFactory.textCollapseItem(
                            it,
                            close,
                            contentItem.html
                        )
                    }
                "audio" ->
                    contentItem.media.firstOrNull()?.let {
                        bodyItems += BundleBodyItemFactory.audioItem(it.mediaId, it.caption)
                    }
                "image-gallery" -> {
                    // The factory may return null, and listOfNotNull adds nothing in that case.
                    bodyItems += listOfNotNull(BundleBodyItemFactory.imageGalleryItem(contentItem.media))
                }
                "image-compare" -> {
                    bodyItems += listOfNotNull(BundleBodyItemFactory.imageCompareItem(contentItem.media, contentItem.data.caption))
                }
                "pdf" -> {
                    contentItem.media.firstOrNull()?.let {
                        bodyItems += BundleBodyItemFactory.pdfItem(
                            contentItem.title.ifEmpty { "Unnamed document" },
                            it.mediaId
                        )
                    }
                }
                "photo-filter" -> {
                    // With no media attached, a single placeholder media item is used so the photo
                    // filter still has an image.
                    val media = contentItem.media.ifEmpty {
                        listOf(
                            MediaItem(
                                "https://assets.example/placeholder/photo-filter.jpg",
                                "Hello!",
                                null,
                                null
                            )
                        )
                    }
                    bodyItems += listOfNotNull(BundleBodyItemFactory.photoFilterItem(contentItem.id, media))
                }
                "button" -> {
                    if (contentItem.links.isNotEmpty()) {
                        bodyItems += BundleBodyItemFactory.buttonItem(contentItem.links)
                    }
                }
            }
        }

        return Pair(bundle, bodyItems)
    }

    // Trails

    private fun createTrails(trails: List<TrailBundleData>, places: List<PlaceBundleData>) {
        trails.forEach { createTrail(it, places) }
    }

    /**
     * Trails are stored under "Trails" with id "trail-<id>"; the pin is kept both as given and,
     * when resolvable, as a media library waypoint pin path.
     */
    private fun createTrail(trailData: TrailBundleData, placesData: List<PlaceBundleData>) {
        val assets = mutableListOf<DownloadableAsset>()
        val bundle = TrailBundle(context, "trail-${trailData.id}", "Trails")
        bundle.title = trailData.name
        bundle.badgeGroups = trailData.tags.toTypedArray()
        bundle.summary = trailData.summary
        bundle.description = trailData.information
        bundle.distance = trailData.distance
        bundle.timeTaken = trailData.timeToComplete
        bundle.pin = trailData.pin
        assetForMediaLibraryPin(trailData.pin)?.let { asset ->
            asset.isMediaLibraryAsset = true
            bundle.mediaLibraryWaypointPinName = asset.relativePath
            assets.add(asset)
        }

        // A null or empty colour leaves the bundle's default colours; otherwise the secondary
        // colour is derived to contrast with the given one.
        trailData.color?.let { color ->
            if (color.isNotEmpty()) {
                bundle.primaryColor = ColorUtils.ensureValidColor(color)
                bundle.secondaryColor = ColorUtils.contrastingColor(color)
            }
        }

        val definedWaypoints = mutableListOf<DefinedWaypoint>()
        // Waypoints are matched to places by id in trail order; ids with no matching place are
        // dropped, and each kept waypoint links to its "place-<id>" bundle.
        trailData.waypoints.forEach { trailWaypoint ->
            placesData.firstOrNull { it.id == trailWaypoint.id }?.let { place ->
                val waypoint = DefinedWaypoint(place.name, trailWaypoint.description, place.location.lat, place.location.lng)
                waypoint.setPlaceBundleId("place-${place.id}")
                definedWaypoints += waypoint
            }
        }
        bundle.definedWaypoints = definedWaypoints

        // The trail is positioned at its first resolved waypoint; with none, latitude and
        // longitude stay unset.
        bundle.definedWaypoints.firstOrNull()?.let {
            bundle.latitude = it.latitude
            bundle.longitude = it.longitude
        }

        // This map indexes the resolved waypoints, as definedWaypoints does. For waypoints
        // [A, X, B] with X unknown, definedWaypoints is [A, B] and the map is
        // {0: place-A, 1: place-B}.
        bundle.waypointPlaceMap = definedWaypoints.withIndex().associate { it.index to it.value.placeBundleId }

        // The header image's file name comes from its URL and is also recorded as the banner image
        // name.
        if (!trailData.headerImage.isNullOrEmpty()) {
            DownloadableAsset(
                BundleBodyItem.filenameFromUrlString(trailData.headerImage),
                trailData.headerImage,
                DownloadableAsset.ContentType.Image
            ).let {
                assets.add(it)
                bundle.bannerImageName = it.relativePath
            }
        }

        // Each non-empty KML URL becomes a KML asset with the relative path "trail.kml".
        trailData.kmlFiles.forEach { url ->
            if (url.isNotEmpty()) {
                assets.add(DownloadableAsset("trail.kml", url, DownloadableAsset.ContentType.KML))
            }
        }

        // The header image, not a media library pin, becomes icon.png.
        assets.firstOrNull { it.contentType == DownloadableAsset.ContentType.Image && !it.isMediaLibraryAsset }?.let {
            assets.add(DownloadableAsset("icon.png", it.url, DownloadableAsset.ContentType.Icon))
        }

        val entryPaths = trailBundleWriter.writeBundle(bundle)

        cmsDatabaseUpdater.updateTrail(bundle)
        // The id is recorded only after the writer and database update have both run.
        allAssets.addAll(updateAssets(assets, convertBundlePaths(entryPaths)))
        createdBundleIds += bundle.bundleId
    }

    // Badges

    private fun createBadgeGroups() {
        // The cache is cleared so the page and place bundles just written are read back from disk
        // rather than from earlier results.
        LanbeTroBundleManager.clearCache()

        val pageBundles = LanbeTroBundleManager.getBundles(
            context,
            "PageBundles",
            "page",
            PageBundle::class.java
        ).toList()

        val placeBundles = LanbeTroBundleManager.getBundles(
            context,
            "PageBundles",
            "place",
            PageBundle::class.java
        ).toList()

        val allBundles = pageBundles + placeBundles

        // A set drops repeated tags and, being insertion ordered, keeps first-seen order, page
        // tags before place tags.
        val allBadges = mutableSetOf<String>()
        allBundles.forEach {
                bundle -> bundle.badgeGroups?.forEach {
                    allBadges.add(it)
                }
        }

        val orderedTags = JSONArray()
        allBadges.forEach {
            // Each tag serves as both key and display name, with a fixed filename for every entry.
            orderedTags.put(JSONObject(mapOf("tag" to it, "tagName" to it, "filename" to "tbd.png")))
        }

        badgeBundleWriter.writeBundle(
            placeBundles,
            orderedTags,
            true
        )
    }

    /**
     * Skips entries starting with "." or ending in "__"; a folder whose listing is null is
     * ignored, and the database record is removed only when the folder was deleted fully.
     */
    private fun cleanUpOldBundles() {
        listOf(
            pageBundleWriter.fileManager.fileFromRelativePath(pageBundleWriter.bundlesRootPath),
            trailBundleWriter.fileManager.fileFromRelativePath(trailBundleWriter.bundlesRootPath)
        ).forEach { bundleRoot ->
            bundleRoot.list()?.forEach { path ->
                if (
                    !path.startsWith(".") &&
                    !path.endsWith("__") &&
                    !createdBundleIds.contains(path)
                ) {
                    val bundlePath = File(bundleRoot, path)
                    if (bundlePath.deleteRecursively()) {
                        database.deleteBundle(path)
                    }
                }
            }
        }
    }

    /**
     * A null or empty name gives no asset, as does a name MediaLibrary cannot convert; otherwise
     * the pin string is the asset's URL and the converted name its relative path.
     */
    private fun assetForMediaLibraryPin(named: String?): DownloadableAsset? =
        if (named == null || named == "") {
            null
        } else {
            MediaLibrary.urlStringToName(named)?.let {
                DownloadableAsset(
                    it,
                    named,
                    DownloadableAsset.ContentType.Image
                )
            }
        }

    /**
     * Assets that already have a path are kept as they are; assets with a URL get a local path and
     * are kept even if none could be found; assets with neither are dropped.
     */
    private fun updateAssets(assets: List<DownloadableAsset>, paths: Map<String, String>): List<DownloadableAsset> {
        val updatedAssets = mutableListOf<DownloadableAsset>()

        // Folder the bundle writers store each content type in
        val contentTypeDirs = mapOf(
            DownloadableAsset.ContentType.KML to BundleWriter.PathType.EnBase.folder,
            DownloadableAsset.ContentType.Image to BundleWriter.PathType.Images.folder,
            DownloadableAsset.ContentType.TopGalleryImage to BundleWriter.PathType.Images.folder,
            DownloadableAsset.ContentType.Audio to BundleWriter.PathType.Audio.folder,
            DownloadableAsset.ContentType.Video to BundleWriter.PathType.Video.folder,
            DownloadableAsset.ContentType.Icon to BundleWriter.PathType.EnBase.folder,
            DownloadableAsset.ContentType.Document to BundleWriter.PathType.Documents.folder
        )

        // Folders returned by the writers are relative to this root.
        val rootBundlesPath = LanbeTroBundleManager.rootBundlesPath(context)

        assets.forEach {
            if (it.path != null) {
                updatedAssets.add(it)
            } else if (it.url != null) {
                if (it.isMediaLibraryAsset) {
                    // Media library assets live in the shared media library, not inside the
                    // bundle.
                    val path = MediaLibrary.pathForImageNamed(it.relativePath)
                    it.path = path?.absolutePath
                } else {
                    val dir = contentTypeDirs[it.contentType]
                    if (dir != null) {
                        // For example, an Image asset "a%20b.jpg" whose images folder the writer
                        // placed at L gets the path <root>/L/a b.jpg; with no entry for the folder
                        // its path stays null.
                        paths[dir]?.let {localPath ->
                            val path = File(File(rootBundlesPath, localPath), it.relativePath)
                            // Escaped spaces (%20) become real spaces, as the pages' links and the
                            // players look the files up by their decoded names.
                            it.path = path.absolutePath.replace("%20", " ")
                        }
                    }
                }
                updatedAssets.add(it)
            }
        }

        return updatedAssets.toList()
    }

    /**
     * Rekeys the writer's map by folder name, the form updateAssets looks up.
     */
    private fun convertBundlePaths(input: Map<BundleWriter.PathType, String>): Map<String, String> =
            input.entries.associate { it.key.folder to it.value }

    companion object {
        /**
         * Only the exact text "data":[] with no whitespace is replaced, so {"data":[]} becomes
         * {"data":{}} while "data": [] is left unchanged.
         */
        fun sanitisedData(json: String): String = json.replace("\"data\":[]", "\"data\":{}")
    }
}
