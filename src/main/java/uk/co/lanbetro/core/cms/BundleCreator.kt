/*
 * Turns CMS JSON for the link screen, pages, places, trails, rewards, tours, treasure hunts and
 * tags into bundles on disk, queues their media for download, and deletes bundles the API no
 * longer lists. parse drives the pass: it loads the bundle registry and hands each JSON section to
 * a parse helper. Each helper builds a model object and collects DownloadableAsset entries, writes
 * the model through the matching writer, and places each asset with updateContent using the paths
 * that writer returned. An MD5 of each item's JSON, compared through the registry, decides what is
 * rewritten, and isBundleEligibleForUpdate can hold back items that are not newer than the content
 * shipped with the app. After the registry is saved and old bundles are removed, the collected
 * assets go to StreamingContentDownloader, whose callbacks are forwarded to the
 * BundleCreatorListener, so setListener must be called before parse.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.text.TextUtils
import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.CmsDatabaseUpdater
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.ContentItemCollection
import uk.co.lanbetro.core.model.ContentThemeBundle
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.LinkScreenBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TreasureHuntBundle
import uk.co.lanbetro.core.model.TreasureHuntItem
import uk.co.lanbetro.core.modules.home.Feed
import uk.co.lanbetro.core.modules.home.HomeScreenGroup
import uk.co.lanbetro.core.modules.home.HomeScreenItem
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.wordpress.WordPressHTML

/**
 * The two localisation objects feed localisedBody, which tries the system language first and
 * English second; mSystemLanguage is copied onto every writer at the start of parse.
 */
class BundleCreator(private val context: Context,
                    private val mFileManager: FileManager,
                    private val mBundleRegistry: BundleRegistry,
                    val mSystemLanguageLocalisationData: JSONObject?,
                    val mEnglishLocalisationData: JSONObject?,
                    val mSystemLanguage: String) : StreamingContentDownloader.StreamingContentDownloaderListener {

    /**
     * Set through setListener; parse and both downloader callbacks dereference it with !!, so it
     * must be set before parse runs or those calls throw.
     */
    private var mListener: BundleCreatorListener? = null
    /**
     * One writer per bundle kind; each writeBundle call returns a map from PathType to the
     * directories it wrote, which updateContent uses to place that bundle's assets.
     */
    val mPageBundleWriter = PageBundleWriter(mFileManager)
    val mTrailBundleWriter = TrailBundleWriter(mFileManager)
    /**
     * This object is passed as the downloader's listener, so download progress and completion
     * arrive through progress and downloadsFinished below.
     */
    val mContentDownloader = StreamingContentDownloader(
            context, mFileManager, this)
    val mBadgeBundleWriter = BadgeBundleWriter(mFileManager)
    val mLinkScreenWriter = LinkScreenBundleWriter(mFileManager)
    val mRewardWriter = RewardWriter(mFileManager)
    val mTourWriter = TourBundleWriter(mFileManager)
    val mTreasureHuntWriter = TreasureHuntBundleWriter(mFileManager)

    /**
     * Parses the lastModified and updated strings in isBundleEligibleForUpdate; Locale.UK makes
     * the day and month names parse in English whatever the device locale is.
     */
    private val mDateFormatter = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZZ", Locale.UK)
    private val cmsDatabaseUpdater = CmsDatabaseUpdater()

    /**
     * Date of the content shipped with the app; it stays null unless the theme defines it and the
     * default language is active, and while it is null every item counts as eligible for update.
     */
    private var mBundledContentDate: Date? = null

    /**
     * parsingFinished reports the end of the whole pass: every call made in this class passes
     * success as true, and missingAssets is true only when downloads failed; progress carries
     * downloader messages with messageMain left null.
     */
    interface BundleCreatorListener {
        fun parsingFinished(success: Boolean, missingAssets: Boolean)
        fun progress(messageMain: String?, messageProgress: String)
    }

    init {
        if (Theme.getInstance().has("modules.updater.bundled_content") && Localiser.isDefaultLanguage()) {
            mBundledContentDate = Theme.getInstance().getDate("modules.updater.bundled_content")
        }
    }

    fun setListener(listener: BundleCreatorListener) {
        mListener = listener
    }

    /**
     * Prefers lastModified and falls back to updated, treating a missing key or the literal string
     * null as eligible. It returns true only when the bundled date is strictly before the item's
     * date, so an item stamped with exactly the bundled date is held back, and any parse failure
     * is swallowed and also gives true.
     */
    fun isBundleEligibleForUpdate(bundleDict: JSONObject): Boolean {
        if (mBundledContentDate == null) {
            return true
        }

        try {
            val pageModifiedDate: Date? = if (!bundleDict.has("lastModified") || bundleDict.getString("lastModified") == "null") {
                if (!bundleDict.has("updated") || bundleDict.getString("updated") == "null") {
                    return true
                } else {
                    mDateFormatter.parse(bundleDict.getString("updated"))
                }
            } else {
                mDateFormatter.parse(bundleDict.getString("lastModified"))
            }

            // For example, if the bundled date is one hour before an item's lastModified, before()
            // is true and the item may be rewritten; if the item is an hour older, it is false and
            // the item is skipped.
            return mBundledContentDate!!.before(pageModifiedDate)
        } catch (ignored: Exception) { }
        return true
    }

    /**
     * The order of steps matters. Writer languages are set before any write. The registry is
     * loaded before any hasBundleChanged call and saved after every registerBundle call, but
     * before cleanUpOldBundles consults it. Pages and places are collected into pageBundles before
     * the badge writer reads them. Every written or unchanged bundle's base path goes into
     * pathsOfAPIBundles so that cleanup keeps it, and a null argument simply skips its section.
     */
    fun parse(
            placesTrailsJsonArray: JSONArray?,
            tagJsonArray: JSONArray?,
            linkScreenDict: JSONObject?,
            rewardsJsonArray: JSONArray?,
            pagesJsonArray: JSONArray?,
            toursJsonArray: JSONArray?,
            treasureHuntsJsonArray: JSONArray?) {
        // Every writer gets the system language before anything is written, so all bundles in one
        // pass share it.
        for (bundleWriter in listOf<BundleWriter>(mPageBundleWriter, mTrailBundleWriter, mBadgeBundleWriter, mLinkScreenWriter, mRewardWriter, mTourWriter, mTreasureHuntWriter)) {
            bundleWriter.language = mSystemLanguage
        }

        // Identifiers of the bundles written in this pass
        val bundleIds = mutableListOf<String>()

        // Content assets to download
        val bundleContent = mutableListOf<DownloadableAsset>()

        // Page and place bundles, used when writing the badge bundle
        val pageBundles = mutableListOf<LanbeTroBundle>()

        // This list represents API bundles that are currently on the device.  They won't necessarily
        // be included in our crawl - instead we include paths to bundles which haven't changed so that
        // we can keep track of them, and thus only delete *other* bundles (outdated or no longer on the API)
        val pathsOfAPIBundles = mutableListOf<String>()

        // Load up the bundle register, we need to keep track of bundles to write, bundles to
        // delete and bundles to leave alone.
        mBundleRegistry.load()

        // Now process the link screen bundle
        if (linkScreenDict != null) {
            // The link screen's assets are the first entries in bundleContent, so the
            // updateContent call below places only them.
            val linkScreenBundle = parseLinkScreenBundle(linkScreenDict, bundleContent)

            // Write it
            val out = mLinkScreenWriter.writeBundle(linkScreenBundle)
            // updateContent only fills assets whose path is still null, so calling it on the
            // shared list after each writer places just the assets added since the previous call,
            // and earlier ones keep their paths.
            this.updateContent(bundleContent, out)
            pathsOfAPIBundles.add(out[BundleWriter.PathType.Base]!!)
        }

        // First pages
        if (pagesJsonArray != null) {
            // Both arrays go through the same helper, which dispatches on each item's type field,
            // so an array holding a mix of pages, places and trails is handled item by item.
            parseBundles(this, pageBundles, pathsOfAPIBundles, bundleIds, bundleContent, pagesJsonArray)
        }

        // Now places and trails
        if (placesTrailsJsonArray != null) {
            parseBundles(this, pageBundles, pathsOfAPIBundles, bundleIds, bundleContent, placesTrailsJsonArray)
        }

        // Rewards next!
        if (rewardsJsonArray != null) {
            // All eligible rewards are written together as one bundle, whose base path is kept
            // from cleanup.
            val rewardsBundle = parseRewardBundle(rewardsJsonArray, bundleContent)

            // write it
            val out = mRewardWriter.writeBundle(rewardsBundle)
            this.updateContent(bundleContent, out)
            pathsOfAPIBundles.add(out[BundleWriter.PathType.Base]!!)
        }

        // NOW the tour themes
        if (toursJsonArray != null) {
            // Tours and treasure hunts write one bundle per item inside their helpers, which place
            // their own assets and return the base paths to keep.
            pathsOfAPIBundles.addAll(parseToursThemesBundle(toursJsonArray, bundleContent))
        }

        // Treasure hunts
        if (treasureHuntsJsonArray != null) {
            pathsOfAPIBundles.addAll(parseTreasureHuntBundles(treasureHuntsJsonArray, bundleContent))
        }

        if (tagJsonArray != null) {
            // Badges are built from every page and place seen in this pass, including unchanged
            // ones, because parseBundles adds those to pageBundles before checking for changes.
            // The returned paths are not added to pathsOfAPIBundles, and the badge root is not one
            // of the directories cleanUpOldBundles scans.
            mBadgeBundleWriter.writeBundle(pageBundles, tagJsonArray, false)
        }

        if (tagJsonArray != null) {
            // A malformed tag entry throws JSONException out of parse here, since neither this
            // call nor addDownloadItemsForBadges catches it.
            addDownloadItemsForBadges(tagJsonArray, bundleContent)
        }

        // Saved only after every registerBundle call of this pass, so cleanUpOldBundles sees this
        // pass's registrations.
        mBundleRegistry.save()

        // Cleanup runs before any download starts, so deleted bundles are gone by the time new
        // files arrive.
        cleanUpOldBundles(pathsOfAPIBundles)

        // When the theme configures WordPress URLs, the bundle database may supply further images
        // to download; these join the list before duplicates are removed.
        if (Theme.getInstance().has("modules.wordpress.urls")) {
            val database = BundleDatabase.getInstance()
            if (database != null) {
                val images: List<DownloadableAsset>? = database.queryImagesToDownload(mPageBundleWriter)

                if (images != null && images.isNotEmpty()) {
                    bundleContent.addAll(images)
                }
            }
        }

        // With assets queued, completion is reported later through downloadsFinished; with none,
        // the app version is stored and the listener is told at once that parsing succeeded with
        // nothing missing.
        if (bundleContent.size > 0) {
            // Only the first asset for each path is downloaded
            mContentDownloader.downloadContent(bundleContent.distinctBy{it.path})
        } else {
            AppUpdatedHelper(context).storeCurrentAppVersion()

            // In this case there was nothing to download.
            mListener!!.parsingFinished(true, false)
        }
    }

    /**
     * Both calls in parse pass this as creator. For each item it builds a bundle id and hashes the
     * item's JSON to ask the registry whether the item changed. Page and place items are always
     * parsed so that pageBundles is complete for badges, but their body items are parsed and the
     * bundle written only when the item changed and is eligible. Trails are parsed only in that
     * case. A JSONException skips just the current item.
     */
    private fun parseBundles(
            creator: BundleCreator,
            pageBundles: MutableList<LanbeTroBundle>,
            pathsOfApiBundles: MutableList<String>,
            bundleIds: MutableList<String>,
            bundleContent: MutableList<DownloadableAsset>,
            pagesArray: JSONArray) {
        val pagesLength = pagesArray.length()
        for (i in 0 until pagesLength) {
            try {
                val bundleJson = pagesArray.getJSONObject(i)
                if (bundleJson != null) {
                    val jsonType = bundleJson.getString("type")
                    // The JSON type stays as a prefix, so type place with id 12 gives place12, and
                    // a page and a place with the same numeric id get different bundle ids, such
                    // as page7 and place7.
                    val bundleId = String.format("%s%s", jsonType, bundleJson.get("id"))
                    // The hash covers the whole serialised item, so any change to its JSON text,
                    // not only to content that is shown, makes the registry treat the item as
                    // changed.
                    val bundleHash = creator.hashForJSONObject(bundleJson)
                    var exported: Map<BundleWriter.PathType, String>? = null
                    val assets = mutableListOf<DownloadableAsset>()

                    val newBundle = creator.mBundleRegistry.hasBundleChanged(bundleId, bundleHash)

                    when (jsonType) {
                        BUNDLE_PLACE, BUNDLE_PAGE -> {
                            val bundle = creator.parsePagePlaceBundle(bundleJson, assets)
                            bundle.bundleId = bundleId
                            // The bundle is added before the change check so that badges also see
                            // unchanged pages; the cast holds because parsePagePlaceBundle builds
                            // a PageBundle.
                            pageBundles.add(bundle as PageBundle)
                            val allowedToUpdate = creator.isBundleEligibleForUpdate(bundleJson)

                            if (newBundle && allowedToUpdate) {
                                val bundleBodyItems = creator.parseBodyItems(bundleJson, assets).toMutableList()
                                // check if it uses fav button, if yes, add an item that contains nothing but the button
                                if (jsonType == BUNDLE_PLACE && Theme.getInstance().getBoolean("modules.favourites.enabled")) {
                                    bundleBodyItems.add(BundleBodyItem.fromHTML(WordPressHTML.htmlForFavouritesButton()))
                                }
                                exported = creator.mPageBundleWriter.writeBundle(bundle, bundleBodyItems, assets)

                                val badgeURL = if (bundleJson.has("icon")) bundleJson.getString("icon") else null

                                if (badgeURL != null) {
                                    assets.add(DownloadableAsset("badge@2x.png", badgeURL, DownloadableAsset.ContentType.Icon))
                                }

                                // Content items are derived from the final body items, including
                                // any favourites button, together with the assets gathered so far,
                                // before the bundle database row is updated.
                                bundle.contentItems = ContentItemCollection.contentItemsFromBodyItems(bundleBodyItems, assets)
                                creator.cmsDatabaseUpdater.updateBundle(bundle)
                            }
                        }
                        BUNDLE_TRAIL -> {
                            if (newBundle && creator.isBundleEligibleForUpdate(bundleJson)) {
                                val bundle = creator.parseTrailBundle(bundleJson, assets)
                                bundle.bundleId = bundleId
                                exported = creator.mTrailBundleWriter.writeBundle(bundle as TrailBundle)
                                assets.add(DownloadableAsset("icon@2x.png",
                                        bundleJson.getString("icon"), DownloadableAsset.ContentType.Icon))

                                creator.cmsDatabaseUpdater.updateTrail(bundle)
                            }
                        }
                        else -> {
                            // Unknown types are only logged; exported stays null, so such items
                            // are neither registered nor queued for download.
                            val msg = String.format(
                                    "Bundle type '%s' not supported: %s",
                                    jsonType,
                                    bundleId)
                            Log.e(BundleCreator::class.java.name, msg)
                        }
                    }

                    // Registering only after a successful write means an item that changed but was
                    // held back by isBundleEligibleForUpdate stays unregistered, and is seen as
                    // changed again on the next pass.
                    if (newBundle) {
                        if (exported != null) {
                            creator.mBundleRegistry.registerBundle(bundleId, bundleHash)
                            bundleIds.add(bundleId)
                            // Assets are placed against this bundle's own paths before they join
                            // the shared list, so each bundle's files land in its own directories.
                            creator.updateContent(assets, exported)
                            bundleContent.addAll(assets)
                            pathsOfApiBundles.add(exported[BundleWriter.PathType.Base]!!)
                        }
                    } else {
                        // Unchanged bundles are not rewritten. Their base path is rebuilt as the
                        // writer's root, a slash and the bundle id, the form that
                        // cleanUpOldBundles compares by exact string, so that they are not
                        // deleted.
                        when (jsonType) {
                            BUNDLE_PAGE, BUNDLE_PLACE -> pathsOfApiBundles.add(creator
                                    .mPageBundleWriter.bundlesRootPath + "/" + bundleId)
                            BUNDLE_TRAIL -> pathsOfApiBundles.add(creator
                                    .mTrailBundleWriter.bundlesRootPath + "/" + bundleId)
                            else -> {}
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Queues one icon for each tag whose icon is not null, named badge_ plus
     * MediaLibrary.urlStringToName of the tag name plus .png. Each is flagged as a media library
     * asset so that updateContent places it in the media bundle; an empty path map is passed
     * because these assets belong to no written bundle.
     */
    private fun addDownloadItemsForBadges(
            tags: JSONArray,
            bundleContent: MutableList<DownloadableAsset>) {
        val images = mutableListOf<DownloadableAsset>()

        for (i in 0 until tags.length()) {
            val tag = tags.getJSONObject(i)
            if (!tag.isNull("icon")) {
                val iconUrl = tag.getString("icon")
                val tagName = tag.getString("tag")
                val filename = "badge_" + MediaLibrary.urlStringToName(tagName) + ".png"

                val asset = DownloadableAsset(
                        filename,
                        iconUrl,
                        DownloadableAsset.ContentType.Image)

                asset.isMediaLibraryAsset = true

                images.add(asset)
            }
        }

        updateContent(images, mapOf())

        bundleContent.addAll(images)
    }

    /**
     * Turns an optional pin name into a media library download. The name itself is the download
     * URL, and the derived file name is both the asset's relative path and the return value that
     * callers store on the bundle. A null pin adds nothing and returns null.
     */
    private fun handleMediaLibraryPin(pinName: String?, bundleContent: MutableList<DownloadableAsset>): String? {
        if (pinName != null) {
            val filename = MediaLibrary.urlStringToName(pinName)

            val pinAsset = DownloadableAsset(
                    filename!!,
                    pinName,
                    DownloadableAsset.ContentType.Image)

            pinAsset.isMediaLibraryAsset = true

            bundleContent.add(pinAsset)

            return filename
        }

        return null
    }

    /**
     * For each of the five scanned bundle roots, it deletes every entry that is not in
     * pathsOfApiBundles, whose name does not end in an underscore and whose id the registry does
     * not report as new. Each deleted bundle is also removed from the bundle database when one
     * exists, keyed by its id, or by its full path when no id can be derived. The link screen and
     * badge roots are not scanned.
     */
    private fun cleanUpOldBundles(pathsOfApiBundles: MutableList<String>) {
        val database = BundleDatabase.getInstance()

        for (directory in listOf<String>(
                mPageBundleWriter.bundlesRootPath,
                mTrailBundleWriter.bundlesRootPath,
                mTourWriter.getBundlesRootPath(),
                mTreasureHuntWriter.bundlesRootPath,
                mRewardWriter.getBundlesRootPath())) {
            val currentBundlePaths = mFileManager.contentsOfPath(directory)

            // Matching is by exact string, so the paths collected in parse must have the same form
            // as those contentsOfPath returns.
            val nonApiBundles = currentBundlePaths.filter { !pathsOfApiBundles.contains(it) }
            val nonTagBundles = nonApiBundles.filter { !it.endsWith("_") }
            val registeredBundles = nonTagBundles.filter {
                val id = bundleIdForPath(it) ?: ""
                !mBundleRegistry.isBundleNew(id)
            }

            for (path in registeredBundles) {
                mPageBundleWriter.fileManager.deletePath(path)
                if (database != null) {
                    database.deleteBundle(bundleIdForPath(path) ?: path)
                }
            }
        }
    }

    /**
     * Retrieves the bundle identifier component of a bundle path.  This is the part after the final
     * slash, and is equivalent to the last path component
     *
     * @param path The path
     * @return The bundle identifier, or null if it could not be derived
     */
    private fun bundleIdForPath(path: String): String? {
        var idx = -1
        for (i in path.length - 1 downTo 0) {
            if (path[i] == '/') {
                idx = i
                break
            }
        }

        // For example, a/b/place12 gives place12, while a path ending in a slash, or one with no
        // slash at all, gives null.
        return if (idx == -1 || idx == path.length - 1) {
            null
        } else path.substring(idx + 1)
    }

    /**
     * Only assets whose path is still null are touched, so repeated calls on a growing list place
     * just the newly added ones. Media library assets go into the media bundle when one exists.
     * Other assets are placed by content type: icons and KML under EnBase, images and top gallery
     * images under Images, audio and video under their own paths, and any other type keeps a null
     * path. For example, my%20photo.jpg under an Images path of root/images ends up as
     * root/images/my photo.jpg.
     */
    private fun updateContent(bundleContent: MutableList<DownloadableAsset>, bundlePaths: Map<BundleWriter.PathType, String>) {
        val contentWithoutPath = bundleContent.filter { it.path == null }

        for (bundleAsset in contentWithoutPath) {
            val mediaBundle = MediaLibrary.mediaBundle

            if (bundleAsset.isMediaLibraryAsset && mediaBundle != null) {
                bundleAsset.path = mediaBundle.getImagePath(bundleAsset.relativePath).absolutePath
            } else {
                when (bundleAsset.contentType) {
                    DownloadableAsset.ContentType.Icon -> {
                        val enBase = bundlePaths[BundleWriter.PathType.EnBase]
                        bundleAsset.path = String.format("%s/%s", enBase, bundleAsset.relativePath)
                    }
                    DownloadableAsset.ContentType.Image, DownloadableAsset.ContentType.TopGalleryImage -> {
                        val imagesPath = bundlePaths[BundleWriter.PathType.Images]
                        bundleAsset.path = String.format("%s/%s", imagesPath, bundleAsset.relativePath)
                    }
                    DownloadableAsset.ContentType.Audio -> {
                        val audioPath = bundlePaths[BundleWriter.PathType.Audio]
                        bundleAsset.path = String.format("%s/%s", audioPath, bundleAsset.relativePath)
                    }
                    DownloadableAsset.ContentType.Video -> {
                        val videoPath = bundlePaths[BundleWriter.PathType.Video]
                        bundleAsset.path = String.format("%s/%s", videoPath, bundleAsset.relativePath)
                    }
                    DownloadableAsset.ContentType.KML -> {
                        val enBase = bundlePaths[BundleWriter.PathType.EnBase]
                        bundleAsset.path = String.format("%s/%s", enBase, bundleAsset.relativePath)
                    }
                    else -> {}
                }
            }
            // Escaped spaces (%20) in the path are turned back into real spaces
            bundleAsset.path = bundleAsset.path?.replace("%20", " ")
        }
    }

    /**
     * Builds the single link screen bundle, with the fixed id linkscreen1, from title, feeds and
     * groups. All three keys are required, and the first JSONException ends parsing and returns
     * the bundle with whatever had been set before it.
     */
    private fun parseLinkScreenBundle(
            bundleJson: JSONObject,
            bundleContent: MutableList<DownloadableAsset>): LinkScreenBundle {
        val bundle = LinkScreenBundle(context, "linkscreen1", null)

        try {
            val title = bundleJson.getString("title")
            bundle.title = title

            val feedsJson = bundleJson.getJSONArray("feeds")
            val feeds = parseLinkScreenFeeds(feedsJson)
            // Feeds are assigned before groups are read, so a failure in groups still leaves the
            // parsed feeds on the bundle.
            bundle.feeds = feeds.toMutableList()

            val groupsJson = bundleJson.getJSONArray("groups")
            bundle.groups = parseLinkScreenGroups(
                groupsJson, bundleContent).toMutableList()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Every feed field is read with a strict getter, so one feed missing its id, title, any of the
     * three feed URLs or limit throws, and the bundle is left without feeds.
     */
    private fun parseLinkScreenFeeds(feedsJson: JSONArray): List<Feed> {
        return feedsJson.run {
            (0 until length()).map {
                getJSONObject(it)
            }
        }.map { jsonFeed ->
            val id = jsonFeed.getString("id")
            val title = jsonFeed.getString("title")
            val rss10 = jsonFeed.getString("rss1.0")
            val rss09 = jsonFeed.getString("rss0.9")
            val atom10 = jsonFeed.getString("atom1.0")
            val limit = jsonFeed.getInt("limit")

            Feed(id, title, rss10, rss09, atom10, limit)
        }
    }

    /**
     * Banner assets are added to bundleContent while each group is mapped, so if a later group
     * throws, the banners of earlier groups stay queued even though bundle.groups is never set.
     */
    private fun parseLinkScreenGroups(
            groupsJson: JSONArray,
            bundleContent: MutableList<DownloadableAsset>): List<HomeScreenGroup> {
        return groupsJson.run {
            (0 until length()).map {
                getJSONObject(it)
            }
        }.map { jsonGroup ->
            val title = jsonGroup.getString("title")
            val items = jsonGroup.getJSONArray("items")
            val groupId = jsonGroup.getString("id")
            val homeScreenItems = mutableListOf<HomeScreenItem>()

            for (itemIdx in 0 until items.length()) {
                val item = items.getJSONObject(itemIdx)
                val imageUrl = item.getString("image")
                val description = item.getString("description")
                val link = item.getString("link")
                // Banner file names combine the group id and item index with the URL's extension:
                // group g1, item 0 and an image ending in .jpg give bannerg1_0.jpg, and a URL
                // without a dot contributes its whole text as the extension.
                val filename = "banner" + groupId + "_" + itemIdx + "." + imageUrl.substringAfterLast(".")

                homeScreenItems.add(HomeScreenItem(filename, description, link))

                bundleContent.add(DownloadableAsset(filename, imageUrl, DownloadableAsset.ContentType.Image))
            }

            HomeScreenGroup(title, homeScreenItems.toTypedArray())
        }
    }

    /**
     * Fills a PageBundle from one item. Type place also reads tags, trigger radius, coordinates,
     * intro, map visibility and pin, and any other type is treated as a page. Tours, beacon,
     * gallery images and icon are read for both. A JSONException stops filling and returns the
     * partly filled bundle, which parseBundles still uses.
     */
    private fun parsePagePlaceBundle(
            bundleJson: JSONObject,
            bundleContent: MutableList<DownloadableAsset>): LanbeTroBundle {
        val bundle = PageBundle(context, "", "")

        try {
            val name = bundleJson.getString("name")
            bundle.setTitle(Localiser.translate(name))
            val type = bundleJson.getString("type")

            if (type == "place") {
                // Place
                bundle.type = PageBundle.PAGE_TYPE_PLACE

                val tagJsonArray = bundleJson.getJSONArray("tags")
                val tags = toStringArray(tagJsonArray)
                bundle.badgeGroups = tags

                val triggerRadius = bundleJson.getDouble("triggerRadius")
                bundle.triggerRadius = triggerRadius
                val lat = bundleJson.getJSONObject("coords").getDouble("lat")
                bundle.latitude = lat
                val lon = bundleJson.getJSONObject("coords").getDouble("long")
                bundle.longitude = lon

                val intro = bundleJson.getJSONObject("info").getString("intro")
                val description = Localiser.translate(intro)
                bundle.description = description

                // A place without onMap is shown on the default map.
                val includeInDefaultMap = if (bundleJson.has("onMap")) bundleJson.getBoolean("onMap") else true
                bundle.isIncludeInDefaultMap = includeInDefaultMap

                var pinName: String? = null
                if (bundleJson.has("pin") && !bundleJson.isNull("pin")) {
                    pinName = bundleJson.getString("pin")
                }

                // The stored pin is the media library file name, not the raw pin value from the
                // JSON.
                pinName = handleMediaLibraryPin(pinName, bundleContent)

                bundle.mediaLibraryPin = pinName
            } else {
                // Page
                bundle.type = PageBundle.PAGE_TYPE_PAGE
            }

            val toursArray = if (bundleJson.has("tours")) bundleJson.getJSONArray("tours") else JSONArray()
            val tours = toStringArray(toursArray)
            // Tour ids get the theme prefix to match the ids that parseToursThemesBundle gives
            // theme bundles, so 4 becomes theme4 and theme4 stays theme4.
            bundle.applicableContentThemeIds = tours.asList().map{ id -> properBundleId(id!!, "theme") }

            if (bundleJson.has("beaconId") && !bundleJson.isNull("beaconId")) {
                bundle.beaconId = bundleJson.getString("beaconId")
            }

            // images and icon are read with strict getters, so an item lacking either throws, and
            // the gallery and icon are not queued.
            val images = bundleJson.getJSONArray("images")
            addGalleryImages(images, bundleContent)

            val badgeURL = bundleJson.getString("icon")
            if (!TextUtils.isEmpty(badgeURL)) {
                bundleContent.add(DownloadableAsset("badge.png", badgeURL, DownloadableAsset.ContentType.Icon))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Helper function that transforms the JSON gallery images array into DownloadableAsset
     * instances added to the bundle content.
     *
     * @param images  The JSON array of image dictionaries
     * @param bundleContent The bundle content to add media items to
     */
    private fun addGalleryImages(images: JSONArray, bundleContent: MutableList<DownloadableAsset>) {
        // The index also counts entries skipped for a null url, so a null url at index 1 leaves a
        // gap between gallery_0 and gallery_2.
        for (imgIdx in 0 until images.length()) {
            val image = images.getJSONObject(imgIdx)

            if (image.isNull("url")) { continue }

            val path = Localiser.translate(image.getString("url"))

            // Caption precedence is text, then caption, then an empty string; alt text falls back
            // to the caption.
            val caption = when {
                image.has("text") && !image.isNull("text") -> Localiser.translate(image.getString("text"))
                image.has("caption") && !image.isNull("caption") -> Localiser.translate(image.getString("caption"))
                else -> ""
            }

            val altText = when {
                image.has("altText") && !image.isNull("altText") -> Localiser.translate(image.getString("altText"))
                else -> caption
            }

            // The suffix is the text after the last dot, or the whole path when there is no dot.
            val suffix = path.substring(path.lastIndexOf('.') + 1)

            // A URL whose name before the extension ends in _fade keeps that marker: at index 2,
            // photo_fade.jpg gives gallery_2_fade.jpg, while photo.jpg gives gallery_2.jpg.
            val filename: String = when {
                path.substringBeforeLast(".").endsWith("_fade") -> {
                    String.format("gallery_%d_fade.%s", imgIdx, suffix)
                }
                else -> { String.format("gallery_%d.%s", imgIdx, suffix) }
            }

            val asset = DownloadableAsset(filename, path, DownloadableAsset.ContentType.TopGalleryImage)
            asset.caption = caption
            asset.altText = altText
            bundleContent.add(asset)
        }
    }

    /**
     * Attempts to retrieve a translation for the given body from our localisation data.  It tries
     * first to return a translation in the system language, and if no such data is available, we fall
     * back to English.  If no English data is available, this call returns null.

     * @param localisationKey The translation key, or null if no translation is available
     */
    private fun localisedBody(localisationKey: String?): JSONArray? {
        if (localisationKey == null) {
            return null
        }

        val systemData = mSystemLanguageLocalisationData
        if (systemData != null && systemData.has(localisationKey)) {
            // getJSONArray throws if the key holds something other than an array; parseBodyItems
            // catches that and returns no items.
            return systemData.getJSONArray(localisationKey)
        }

        val englishData = mEnglishLocalisationData
        if (englishData != null && englishData.has(localisationKey)) {
            return englishData.getJSONArray(localisationKey)
        }

        return null
    }

    /**
     * Takes the body from one of four places: info.bodyTranslated as a localisation key, info.body
     * as an array, a top-level body array, or a top-level body string used as a localisation key.
     * Each item is converted by BundleBodyItem.fromJson and its assets are queued, and a
     * JSONException returns the items collected so far.
     */
    private fun parseBodyItems(
            bundleJson: JSONObject,
            bundleContent: MutableList<DownloadableAsset>): List<BundleBodyItem> {
        val bodyItems = mutableListOf<BundleBodyItem>()

        try {
            val body: JSONArray?
            if (bundleJson.has("info")) {
                body = when {
                    bundleJson.getJSONObject("info").has("bodyTranslated") -> localisedBody(
                            Localiser.rawIdentifierFrom(bundleJson.getJSONObject("info").getString("bodyTranslated")))
                    else -> bundleJson.getJSONObject("info").getJSONArray("body")
                }
            } else {
                // JSONObject.get throws when body is absent, so an item with neither info nor body
                // ends in the catch with an empty list.
                val bodyField = bundleJson["body"]

                body = if (bodyField is JSONArray) {
                    bundleJson["body"] as JSONArray
                } else if (bodyField is String) {
                    localisedBody(Localiser.rawIdentifierFrom(bodyField))
                } else {
                    null
                }
            }

            if (body != null) {
                for (itemIdx in 0 until body.length()) {
                    val itemJson = body.getJSONObject(itemIdx)
                    val bodyItem = BundleBodyItem.fromJson(itemJson)

                    bundleContent.addAll(bodyItem.assets)
                    bodyItems.add(bodyItem)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bodyItems
    }

    /**
     * Fills a TrailBundle from one item. Location, intro, time, distance, kmlFile, images, icon
     * and waypointsPlaces are required, while summary, tags, pins, tours and waypoints are
     * optional. As with pages, a JSONException returns whatever had been set so far.
     */
    private fun parseTrailBundle(
            bundleJson: JSONObject,
            bundleContent: MutableList<DownloadableAsset>): LanbeTroBundle {
        val bundle = TrailBundle(context, "", "")

        try {
            val name = bundleJson.getString("name")
            bundle.setTitle(Localiser.translate(name))

            val lat = bundleJson.getJSONObject("coords").getDouble("lat")
            bundle.latitude = lat
            val lon = bundleJson.getJSONObject("coords").getDouble("long")
            bundle.longitude = lon

            val intro = bundleJson.getJSONObject("info").getString("intro")
            val description = Localiser.translate(intro)
            bundle.description = description

            var summary: String? = null
            if (bundleJson.getJSONObject("info").has("summary")) {
                val summaryRawLocalising = bundleJson.getJSONObject("info").getString("summary")
                summary = Localiser.translate(summaryRawLocalising)
            }
            bundle.summary = summary

            val time = bundleJson.getJSONObject("info").getString("time")
            val timeTranslated = Localiser.translate(time)
            bundle.timeTaken = timeTranslated

            val distance = bundleJson.getJSONObject("info").getString("distance")
            val distanceTranslated = Localiser.translate(distance)
            bundle.distance = distanceTranslated

            val includeInDefaultMap = if (bundleJson.has("onMap")) bundleJson.getBoolean("onMap") else true
            bundle.isIncludeInDefaultMap = includeInDefaultMap

            bundle.badgeGroups = if (bundleJson.has("tags")) toStringArray(bundleJson.getJSONArray("tags")) else arrayOf()

            // The pin comes from the first tag, lowercased, with spaces and apostrophes removed
            // and hyphens turned into underscores: St John's Walk-Way gives
            // pin_trail_stjohnswalk_way, and no tags give pin_trail.
            val pin: String?
            if (bundle.badgeGroups.isNotEmpty()) {
                pin = "pin_trail_" + bundle.badgeGroups[0].lowercase().replace(" ", "").replace("-", "_").replace("'", "")
            } else {
                pin = "pin_trail"
            }

            val waypointPinName = if (bundleJson.has("waypointPin") && !bundleJson.isNull("waypointPin")) {
                bundleJson.getString("waypointPin")
            } else {
                null
            }

            // The waypoint pin and the trail start pin each become a separate media library
            // download when present.
            val waypointPin = handleMediaLibraryPin(waypointPinName, bundleContent)

            bundle.pin = pin
            bundle.mediaLibraryWaypointPinName = waypointPin

            val trailStartPinName = if (bundleJson.has("pin") && !bundleJson.isNull("pin")) {
                bundleJson.getString("pin")
            } else {
                null
            }

            val trailStartPin = handleMediaLibraryPin(trailStartPinName, bundleContent)

            bundle.mediaLibraryTrailStartPinName = trailStartPin

            val toursArray = if (bundleJson.has("tours")) bundleJson.getJSONArray("tours") else JSONArray()
            val tours = toStringArray(toursArray)
            bundle.applicableContentThemeIds = tours.asList().map { id -> properBundleId(id!!, "theme") }

            val kmlFile = bundleJson.getString("kmlFile")
            val kmlFileLocalised = Localiser.translate(kmlFile)
            // The KML is always saved as trail.kml, which updateContent places under EnBase.
            bundleContent.add(DownloadableAsset("trail.kml", kmlFileLocalised, DownloadableAsset.ContentType.KML))

            val images = bundleJson.getJSONArray("images")
            addGalleryImages(images, bundleContent)

            val iconRawLocalising = bundleJson.getString("icon")
            val iconLocalised = Localiser.translate(iconRawLocalising)
            if (!TextUtils.isEmpty(iconLocalised)) {
                bundleContent.add(DownloadableAsset("icon.png", iconLocalised, DownloadableAsset.ContentType.Icon))
            }

            // Keys are waypoint indexes held as strings, and values are place ids given the place
            // prefix; key 3 with value 45 gives 3 mapped to place45, and a value of null is
            // skipped.
            val linkedPlaces = mutableMapOf<Int, String>()
            for (key in bundleJson.getJSONObject("waypointsPlaces").keys()) {
                val placeID = bundleJson.getJSONObject("waypointsPlaces").getString(key)
                if (placeID == "null") {
                    continue
                }

                linkedPlaces[key.toInt()] = "place" + placeID
            }

            bundle.waypointPlaceMap = linkedPlaces

            // Waypoints are optional as a whole, but each waypoint needs coords, name and summary.
            if (bundleJson.has("waypoints")) {
                val waypoints = mutableListOf<DefinedWaypoint>()
                val waypointArray = bundleJson.getJSONArray("waypoints")

                for (waypointIdx in 0 until waypointArray.length()) {
                    val waypointJson = waypointArray.getJSONObject(waypointIdx)
                    val coords = waypointJson.getJSONObject("coords")
                    val localisedName = Localiser.translate(waypointJson.getString("name"))
                    val localisedSummary = Localiser.translate(waypointJson.getString("summary"))

                    val lat = coords.getDouble("lat")
                    val lon = coords.getDouble("long")

                    waypoints.add(DefinedWaypoint(localisedName, localisedSummary, lat, lon))
                }

                bundle.definedWaypoints = waypoints
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Builds one Reward for each eligible entry and queues its icon. The try encloses the whole
     * loop, so the first JSONException drops that reward and all later ones, while earlier rewards
     * are kept.
     */
    private fun parseRewardBundle(
            bundleJson: JSONArray,
            bundleContent: MutableList<DownloadableAsset>): List<Reward> {
        val bundles = mutableListOf<Reward>()

        try {
            for (i in 0 until bundleJson.length()) {
                val rewardJson = bundleJson.getJSONObject(i)

                // Only add reward if it's eligible for update
                if (isBundleEligibleForUpdate(rewardJson)) {
                    val output = Reward()

                    val rewardId = rewardJson.getString("rewardId")
                    // Reward ids get the reward prefix, so 9 becomes reward9; treasure hunts apply
                    // the same rule to their reward field.
                    output.rewardId = properBundleId(rewardId, BUNDLE_REWARD)
                    output.name = Localiser.translate(rewardJson.getString("name"))
                    output.linkedTrailBundleId = if (rewardJson.isNull("trailId")) null else rewardJson.getString("trailId")
                    // The image is named by the entry's position in the full array, so the third
                    // entry gives 2.png even when earlier entries were skipped as ineligible.
                    output.image = i.toString() + ".png"
                    output.displayCode = Localiser.translate(rewardJson.getString("displayCode"))
                    output.description = Localiser.translate(rewardJson.getString("description"))

                    val usage = rewardJson.getString("usage")
                    output.usageString = usage

                    val validFrom = if (rewardJson.isNull("validFrom")) null else rewardJson.getString("validFrom")
                    val validTo = if (rewardJson.isNull("validTo")) null else rewardJson.getString("validTo")
                    output.validFromString = validFrom
                    output.validToString = validTo

                    // customAwarder defaults to false when absent.
                    val customAwarder = if (rewardJson.has("customAwarder")) rewardJson.getBoolean("customAwarder") else false
                    output.customAwarder = customAwarder

                    bundles.add(output)

                    val image = output.image
                    val url = Localiser.translate(rewardJson.getString("icon"))
                    bundleContent.add(DownloadableAsset(image!!, url, DownloadableAsset.ContentType.Image))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundles
    }

    /**
     * Writes one ContentThemeBundle for each eligible tour and returns their base paths. The first
     * JSONException stops the loop, keeping the paths of tours already written.
     */
    private fun parseToursThemesBundle(toursJsonArray: JSONArray, bundleContent: MutableList<DownloadableAsset>): List<String> {
        val bundlePaths = mutableListOf<String>()

        try {
            for (i in 0 until toursJsonArray.length()) {
                val contentThemeJson = toursJsonArray.getJSONObject(i)

                // Only add bundle if it's eligible for update
                if (isBundleEligibleForUpdate(contentThemeJson)) {
                    val bundle = ContentThemeBundle(context, "", null)

                    bundle.bundleId = properBundleId(contentThemeJson.getString("id"), "theme")
                    bundle.title = Localiser.translate(contentThemeJson.getString("name"))
                    bundle.description = Localiser.translate(contentThemeJson.getString("description"))
                    bundle.subtitle = Localiser.translate(contentThemeJson.getString("subTitle"))

                    // Get image url
                    val imageURL = Localiser.translate(contentThemeJson.getString("image"))
                    // The image file name is the tour's index plus the URL's extension, so index 0
                    // with an image ending in .png gives 0.png.
                    bundle.image = i.toString() + "." + imageURL.substringAfterLast(".")

                    bundleContent.add(DownloadableAsset(bundle.image!!, imageURL, DownloadableAsset.ContentType.Image))

                    // Write the tour
                    val pathsForBundle = mTourWriter.writeBundle(bundle)
                    // Places the tour image just queued, plus any still-unplaced assets in the
                    // shared list, using this tour's paths.
                    updateContent(bundleContent, pathsForBundle)
                    bundlePaths.add(pathsForBundle[BundleWriter.PathType.Base]!!)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundlePaths
    }

    /**
     * Adds the prefix only when it is missing: 12 with prefix theme gives theme12, and theme12
     * stays theme12.
     */
    private fun properBundleId(bundleID: String, prefix: String): String {
        return when{
            !bundleID.startsWith(prefix) -> prefix + bundleID
            else -> bundleID
        }
    }

    /**
     * Writes one TreasureHuntBundle for each eligible hunt, with its items, and returns their base
     * paths. The first JSONException stops the loop, keeping the paths of hunts already written.
     */
    private fun parseTreasureHuntBundles(treasureHuntsJsonArray: JSONArray, bundleContent: MutableList<DownloadableAsset>): List<String> {
        val bundlePaths = mutableListOf<String>()

        try {
            for (i in 0 until treasureHuntsJsonArray.length()) {
                val treasureHuntJson = treasureHuntsJsonArray.getJSONObject(i)

                // Only add bundle if it's eligible for update
                if (isBundleEligibleForUpdate(treasureHuntJson)) {
                    val bundle = TreasureHuntBundle(context, "", "")

                    bundle.bundleId = properBundleId(treasureHuntJson.getString("id"), "hunt")
                    bundle.title = Localiser.translate(treasureHuntJson.getString("name"))
                    bundle.instructions = Localiser.translate(treasureHuntJson.getString("instructions"))

                    val reward = treasureHuntJson.getString("reward")
                    bundle.rewardId = properBundleId(reward, BundleCreator.BUNDLE_REWARD)

                    val treasureHuntItems = mutableListOf<TreasureHuntItem>()
                    val treasureHuntItemsJson = treasureHuntJson.getJSONArray("items")
                    for (itemIdx in 0 until treasureHuntItemsJson.length()) {
                        val itemJson = treasureHuntItemsJson.getJSONObject(itemIdx)

                        // Item identifiers come from position alone, so reordering items in the
                        // CMS changes which identifier each item gets.
                        val cmsIdentifier = "item$itemIdx"
                        val name = Localiser.translate(itemJson.getString("name"))
                        val imageURL = Localiser.translate(itemJson.getString("image"))
                        // File names pair the hunt index and item index: hunt 1, item 2 with an
                        // image ending in .png gives 1_2.png, unique across all hunts in one pass.
                        val imageFilename = "${i}_${itemIdx}." + imageURL.substringAfterLast(".")

                        val beaconId = if (itemJson.has("beaconId")) itemJson.getString("beaconId") else null
                        val link = itemJson.getString("link")

                        bundleContent.add(DownloadableAsset(imageFilename, imageURL, DownloadableAsset.ContentType.Image))

                        val item = TreasureHuntItem(cmsIdentifier, name, imageFilename, link, beaconId)

                        treasureHuntItems.add(item)
                    }

                    bundle.items = treasureHuntItems

                    // Write it
                    val outputPaths = mTreasureHuntWriter.writeBundle(bundle)
                    updateContent(bundleContent, outputPaths)
                    bundlePaths.add(outputPaths[BundleWriter.PathType.Base]!!)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundlePaths
    }

    // Utils
    private fun toStringArray(jsonArray: JSONArray): Array<String?> {
        return Array(jsonArray.length()) {
            try {
                jsonArray.getString(it)
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Generates an MD5 hash for a JSONObject.  This allows us to compare whether a bundle is the
     * same as any in our database.
     *
     * @param bundleJson The JSONObject for which to generate an MD5 signature
     * @return An MD5 hash for the object
     */
    private fun hashForJSONObject(bundleJson: JSONObject): String {
        val content = bundleJson.toString()

        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(content.toByteArray(Charsets.UTF_8))
            val digestBits = digest.digest()

            val hexString = StringBuilder()
            for (aDigestBit in digestBits) {
                // Each byte is masked to 0 to 255 and padded to two hex digits, so byte 0x0A gives
                // 0a rather than a, and a successful call returns 32 lowercase hex characters.
                var hex = Integer.toHexString(0xFF and aDigestBit.toInt())
                while (hex.length < 2) {
                    hex = "0$hex"
                }
                hexString.append(hex)
            }

            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Forwards downloader progress text as the listener's secondary message.
     */
    override fun progress(message: String) {
        mListener!!.progress(null, message)
    }

    /**
     * Parsing is reported as successful whatever happened; a failed download is reported only
     * through missingAssets.
     */
    override fun downloadsFinished(success: Boolean) {
        mListener!!.parsingFinished(true, !success)
    }

    /**
     * The first three values are matched against each item's type field in parseBundles;
     * BUNDLE_REWARD also serves as the id prefix for rewards.
     */
    companion object {
        val BUNDLE_PAGE = "page"
        val BUNDLE_PLACE = "place"
        val BUNDLE_TRAIL = "trail"
        val BUNDLE_LINKSCREEN = "linkscreen"
        val BUNDLE_REWARD = "reward"
    }
}
