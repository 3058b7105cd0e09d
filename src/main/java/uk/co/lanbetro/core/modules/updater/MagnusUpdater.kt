/*
 * Turns a remote JSON feed into local content bundles and reports the outcome through an optional
 * listener. useRemoteData asks the downloader when the server data last changed and compares that
 * with the date in AppPreferences. When the server is newer, or skipUpdateCheck is set, it
 * downloads the JSON, parses it with Klaxon into MagnusData and processes it in handleMagnusData
 * on a background coroutine. That pass deletes bundles the feed no longer lists, then writes
 * pages, trails with their places and markers, badge groups, FAQs and icons through the three
 * bundle writers. Each write records its assets in MagnusUpdaterDatabase and its modified date in
 * the bundle registry, and status() reads that registry on later runs to skip unchanged items.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import com.beust.klaxon.Converter
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import java.io.File
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import uk.co.lanbetro.core.cms.BadgeBundleWriter
import uk.co.lanbetro.core.cms.BodyItemType
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.BundleWriter
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.cms.TrailBundleWriter
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * The context is used for preferences, the registry, the database and bundle lookups. The
 * fileManager is handed only to the writers. With a null listener every outcome is dropped
 * silently.
 */
class MagnusUpdater(
    private val context: Context,
    fileManager: FileManager,
    val listener: MagnusUpdaterListener?
) {

    private val pageBundleWriter = PageBundleWriter(fileManager)
    private val trailBundleWriter = TrailBundleWriter(fileManager)
    private val badgeBundleWriter = BadgeBundleWriter(fileManager)

    /**
     * Holds asset rows keyed by parent bundle id and by section; the deleteDefunct methods remove
     * rows for bundles whose folders they delete.
     */
    private val db = MagnusUpdaterDatabase(context)
    /**
     * The download URL is read from the Theme singleton once, when the updater is built, so a
     * changed theme value needs a new updater.
     */
    private val downloader = RemoteBundleDownloader("", "", "", Theme.getInstance().getString("modules.updater.download_url"), "")

    /**
     * load() runs at construction so that status() sees the dates saved by earlier runs before any
     * bundle is written.
     */
    private val bundleRegistry = PreferencesBundleRegistry(context).apply {
        load()
    }

    /**
     * When true, useRemoteData skips the server date check, always downloads, and stores the
     * current time as the update date.
     */
    var skipUpdateCheck = false

    /**
     * Init runs after the property initializers above, so the writers already exist, and every
     * bundle is then written for the language "en".
     */
    init {
        listOf(pageBundleWriter, trailBundleWriter, badgeBundleWriter).forEach {
            it.language = "en"
        }
    }

    /**
     * Each branch ends in one listener callback: failure, up to date, or the outcome of the
     * download.
     */
    fun useRemoteData() {
        if (skipUpdateCheck) {
            downloadLatestJson(Date())
        } else {
            // A null date means the check itself failed, and the downloader's error description is
            // passed on; the third callback argument is ignored.
            downloader.checkForWhenDataLastUpdated { serverLastUpdated, errorDescription, _ ->
                when {
                    (serverLastUpdated == null) -> listener?.bundleCreationFailed(errorDescription)
                    // The comparison is strict, so a server date equal to the stored one is
                    // reported as up to date.
                    isUpdateRequired(serverLastUpdated) -> downloadLatestJson(serverLastUpdated)
                    else -> listener?.bundlesUpToDate()
                }
            }
        }
    }

    private fun downloadLatestJson(serverLastUpdated: Date) {
        // Null data is reported as a failure with the downloader's description, and the stored
        // update date is left alone.
        downloader.simpleDownloadData { data, errorDescription, _ ->
            when {
                (data != null) -> {
                    try {
                        // The work runs on a GlobalScope coroutine, so the listener callbacks
                        // below arrive off the caller's thread; its errors are reported on the main thread.
                        GlobalScope.launch(CoroutineExceptionHandler { _, e -> Handler(Looper.getMainLooper()).post { listener?.bundleCreationFailed(e.toString()) } }) {
                            // The order matters: the date is stored only after handleJson returns,
                            // so if parsing or writing throws, the date stays old and the next
                            // call downloads again.
                            handleJson(data)
                            setUpdateDate(serverLastUpdated)
                            listener?.bundleCreationSuccess()
                        }
                    } catch(e: Exception) {
                        listener?.bundleCreationFailed(e.toString())
                    }
                }
                else -> listener?.bundleCreationFailed(errorDescription)
            }
        }
    }

    /**
     * A new AppPreferences is made on every call. For example, a server time of 10:05 against a
     * stored 10:00 returns true and triggers a download.
     */
    private fun isUpdateRequired(serverLastUpdated: Date) = serverLastUpdated > AppPreferences(context).lastUpdatedOnServer

    /**
     * Writes the date to both AppPreferences and the registry, then saves the registry so the date
     * survives a restart.
     */
    fun setUpdateDate(serverLastUpdated: Date){
        AppPreferences(context).lastUpdatedOnServer = serverLastUpdated
        bundleRegistry.updateLastModifiedDate(serverLastUpdated)
        bundleRegistry.save()
    }

    /**
     * Klaxon parses text, so the JSONObject is turned back into a string first.
     */
    private fun handleJson(data: JSONObject) = handleJson(data.toString())

    private fun handleJson(data: String) {
        // Reads and writes the date fields marked with KlaxonDate
        val dateConverter = object : Converter {
            override fun canConvert(cls: Class<*>) = cls == Date::class.java
            // Both directions use the pattern year-month-day hours:minutes:seconds with Locale.UK.
            // A JSON null gives null, and a string that does not match throws ParseException,
            // which reaches the coroutine's exception handler.
            override fun fromJson(jv: JsonValue): Any? = jv.string?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(it) }
            override fun toJson(value: Any): String = "\"${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(value as Date)}\""
        }
        // The converter is registered as a field converter, so it applies only to properties
        // annotated with KlaxonDate.
        val klaxon = Klaxon().fieldConverter(KlaxonDate::class, dateConverter)
        val parser = klaxon.parser(MagnusData::class)
        val jsonObject = parser.parse(StringReader(data)) as JsonObject
        // If mapping yields null, nothing is written or deleted, yet the caller still stores the
        // date and reports success.
        val magnusData = klaxon.fromJsonObject(jsonObject, MagnusData::class.java, MagnusData::class) as MagnusData?
        magnusData?.let { handleMagnusData(it) }
    }

    /**
     * Pruning runs before any write. The index given to handleSection becomes the trail's order.
     * clearCache runs last so that cached bundle lists are rebuilt from the new files.
     */
    private fun handleMagnusData(data: MagnusData) {
        deleteDefunctBundles(data.sections)
        deleteDefunctPages(data.pages)
        data.pages.forEach { handlePage(it) }
        data.sections.forEachIndexed { index, section -> handleSection(section, index) }
        writeBadgeGroups(data.sections)
        writeBeacons(data.sections)
        handleFaqs(data.faqs)
        handleIcons(data.icons)
        LanbeTroBundleManager.clearCache()
    }

    /**
     * Place bundles survive when their id matches a feed location or a generated marker id. Trail
     * bundles survive only when some section produces the same "trail-" id.
     */
    private fun deleteDefunctBundles(sections: List<MagnusSection>) {
        val existingStopBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
        val existingRouteBundles = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java)
        val newStopBundleIds = sections.flatMap { section -> section.locations?.map { bundleId(it) } ?: listOf() }
        val newMarkerBundleIds = mutableListOf<String>().also { list ->
            var index = 0
            sections.forEach { section ->
                section.markers?.forEach { marker ->
                    list.add(bundleId(marker, section, index))
                    index += 1
                }
            }
        }
        // Ids ending in "_" are other importers' bundles (WordPress "__wp__"), kept as in deleteDefunctPages.
        val defunctStopBundles = existingStopBundles.filter { it.bundleId !in newStopBundleIds &&  it.bundleId !in newMarkerBundleIds && !it.bundleId.endsWith("_") }
        // all() over an empty section list is true, so an empty feed marks every trail bundle as
        // defunct.
        val defunctRouteBundles = existingRouteBundles.filter { sections.all { section -> bundleId(section) != it.bundleId } }
        defunctStopBundles.forEach {
            // The folder goes first, then every database row whose parent is that bundle.
            it.pathToBundle.deleteRecursively()
            db.deleteAllWithParent(it.bundleId)
        }
        defunctRouteBundles.forEach {
            it.pathToBundle.deleteRecursively()
            // Trail rows were stored under the section id, so they are removed by the trail's
            // section instead of by its bundle id.
            db.deleteAllInSection(it.section)
        }
    }

    private fun deleteDefunctPages(pages: List<MagnusPage>) {
        val existingPageBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "page", PageBundle::class.java)
        val newPageBundleIds = pages.map { bundleId(it) }
        // The FAQ bundle id ends in "_", so this filter keeps the FAQ page even though the feed's
        // page list never includes it.
        existingPageBundles.filter { it.bundleId !in newPageBundleIds && !it.bundleId.endsWith("_") }.forEach {
            it.pathToBundle.deleteRecursively()
            db.deleteAllWithParent(it.bundleId)
        }
    }

    private fun writeBadgeGroups(sections: List<MagnusSection>) {
        // For example, a section id "north-loop" gives the tag "north-loop", the tagName "North
        // loop" and the filename "badge_north_loop".
        val badgeGroups = sections.map { mapOf("tag" to it.id, "tagName" to badgeGroupNameForSection(it), "filename" to "badge" + "_" + it.id.replace("-", "_")) }
        // Each location becomes a minimal place bundle that carries only its id and its section's
        // badge group. Sections without locations give null, which mapNotNull drops.
        val stopBundles = sections.map { section ->
            section.locations?.map {
                PageBundle(null, bundleId(it), 0, 0L, false).apply {
                    type = PageBundle.PAGE_TYPE_PLACE
                    this.badgeGroups = arrayOf(section.id)
                }
            }
        }.mapNotNull { it }.flatten()
        // The group maps are serialised by Klaxon to JSON text and re-read as a JSONArray for the
        // writer.
        badgeBundleWriter.writeBundle(stopBundles, JSONArray(Klaxon().toJsonString(badgeGroups)), true)
    }

    /**
     * Hyphens become spaces and only the first letter is upper-cased, so "start-to-end" becomes
     * "Start to end".
     */
    private fun badgeGroupNameForSection(section: MagnusSection): String = section.id.replace("-", " ").capitalize().replace(" To ", " to ")

    private fun writeBeacons(sections: List<MagnusSection>) {
    }

    private val testBeaconMap = mapOf("24317 01" to "24317 57", "24317 02" to "24317 58", "24317 13" to "24317 59", "24317 04" to "24317 60", "24317 06" to "24317 61", )

    /**
     * Without a media library bundle the icons are skipped for this run. An icon "map-pin" whose
     * URL ends in ".svg" is saved as "map_pin.svg", and its rows are stored under the section
     * "__media".
     */
    private fun handleIcons(icons: List<MagnusIcon>) {
        val mediaLibrary = MediaLibrary.mediaBundle ?: return
        val assets = icons.map { icon ->
            val extension = File(icon.icon).extension
            DownloadableAsset("${icon.id.replace("-", "_")}.$extension", icon.icon, DownloadableAsset.ContentType.Image).apply {
                lastUpdated = icon.modified
                resourceId = icon.id
            }
        }
        val paths = pageBundleWriter.writeBundle(mediaLibrary, listOf(), assets)
        val dbFiles = update(assets, paths, mediaLibrary)
        db.update(dbFiles, mediaLibrary, "__media")
    }

    /**
     * Each FAQ group becomes an h1 subject followed by an h2 question and an answer paragraph per
     * entry. The bundle is rewritten on every run without a status check.
     */
    private fun handleFaqs(faqs: List<MagnusFaqs>) {
        val htmlBody = HtmlBody()
        faqs.forEach {
            htmlBody.add(HtmlElement("h1", it.subject, ""))
            it.faqs.forEach {
                htmlBody.add(HtmlElement("h2", it.q, "")).add(HtmlElement.p(it.a))
            }
        }
        val faqsBody = BundleBodyItem(BodyItemType.HTML, htmlBody.string(), listOf(), null, null)
        val faqsBundle = PageBundle(context, faqsBundleId, "page").apply {
            title = "FAQs"
        }
        pageBundleWriter.writeBundle(faqsBundle, listOf(faqsBody), listOf())
    }

    /**
     * Markers are rewritten on every call. When the trail and all its locations are unchanged,
     * each handleLocation call finds its location unchanged and returns a waypoint without
     * writing.
     */
    private fun handleSection(section: MagnusSection, order: Int) {
        val sectionBundleId = bundleId(section)
        val status = status(sectionBundleId, section.modified)
        // Counts the locations whose status is NEW or MODIFIED; a section with no locations counts
        // as unchanged here.
        val hasChangedLocations = section.locations?.map { status(bundleId(it), it.modified) }?.count { it != BundleStatus.UNCHANGED }?.let { it > 0 } ?: false
        section.markers?.forEachIndexed { i, marker -> handleMarker(marker, section, i) }
        if (status == BundleStatus.UNCHANGED && !hasChangedLocations) {
            section.locations?.forEach { handleLocation(it, section, true) }
            return
        }
        // Once anything changed, the whole trail is rebuilt, and every location is passed with
        // addToAllPlacesOnly false, so unchanged places are rewritten too.
        val trail = TrailBundle(context, sectionBundleId, 1, 0L).apply {
            // The title is shown as plain text, the intro is wrapped in a paragraph, and the
            // content is inserted as raw HTML.
            title = section.title
            description = HtmlBody().add(HtmlElement.p(section.intro)).string()
            summary = HtmlBody().add(HtmlElement.raw(section.content)).string()
            // Missing "Length" or "Time" entries give empty strings instead of nulls.
            distance = section.data["Length"] ?: ""
            timeTaken = section.data["Time"] ?: ""
            this.section = section.id
            this.order = order

            // The trail's position is its first location; with no locations it keeps the values
            // the TrailBundle constructor set.
            section.locations?.firstOrNull()?.let {
                latitude = it.lat
                longitude = it.lng
            }
            pin = section.id
        }
        val assets = mutableListOf<DownloadableAsset>()
        // The PDF is optional; a section without one adds no document asset.
        val pdfAsset = section.pdf?.let { DownloadableAsset("trail.pdf", it, DownloadableAsset.ContentType.Document).apply {
            lastUpdated = section.modified
            resourceId = "${section.id}-pdf"
        }}
        pdfAsset?.let { assets.add(it) }
        (section.locations ?: listOf()).let { locations ->
            val definedWaypoints = locations.map { handleLocation(it, section) }
            trail.definedWaypoints = definedWaypoints
            // Maps each waypoint index to its place id, for example {0: "place-12", 1:
            // "place-15"}; the guard ensures the !! cannot throw.
            if (definedWaypoints.none { it.placeBundleId == null }) {
                trail.waypointPlaceMap = definedWaypoints.mapIndexed { i, wp -> i to wp.placeBundleId!! }.toMap()
            }
            val kmlAsset = DownloadableAsset("trail.kml", section.route, DownloadableAsset.ContentType.KML).apply {
                lastUpdated = section.modified
                resourceId = "${section.id}-kml"
            }
            assets.add(kmlAsset)
            val bannerAsset = DownloadableAsset("banner.png", section.banner, DownloadableAsset.ContentType.Image).apply {
                lastUpdated = section.modified
                resourceId = "${section.id}-banner"
            }
            assets.add(bannerAsset)
            // The icon comes from the banner URL, which is downloaded and then cropped to icon
            // size.
            val iconAsset = DownloadableAsset("icon@2x.png", section.banner, DownloadableAsset.ContentType.Icon).apply {
                lastUpdated = section.modified
                resourceId = "${section.id}-icon"
                action = DownloadableAsset.ContentAction.DownloadThenCropToIcon
            }
            assets.add(iconAsset)

            // The writer returns folder paths by type, and update() uses them to fill in each
            // asset's path before the rows are stored under the section id.
            val paths = trailBundleWriter.writeBundle(trail)
            val dbFiles = update(assets, paths, trail).toMutableList()
            db.update(dbFiles, trail, section.id)
        }
        // Registration comes last, so a throw earlier leaves the old registry value and the trail
        // counts as changed on the next run.
        bundleRegistry.registerBundle(trail.bundleId, section.modified.toString())
    }

    private fun handlePage(page: MagnusPage) {
        val pageBundleId = bundleId(page)
        // A page without a modified date is compared against the current time.
        val status = status(pageBundleId, page.modified ?: Date())
        if (status == BundleStatus.UNCHANGED) {
            return
        }
        val pageBundle = PageBundle(context, pageBundleId, 1, 0L, false).apply {
            title = page.title
            type = PageBundle.PAGE_TYPE_PAGE
        }
        val pageItems = mutableListOf<BundleBodyItem>()
        val assets = mutableListOf<DownloadableAsset>()
        page.content.forEach {
            // "content" and "embed" are inserted as raw HTML, tables and image galleries are built
            // into HTML, and any other block type is dropped.
            val item = when (it.type) {
                "content" -> BundleBodyItem(BodyItemType.HTML, it.text ?: "", listOf(), null, null)
                "embed" -> BundleBodyItem(BodyItemType.HTML, it.text ?: "", listOf(), null, null)
                "table" -> BundleBodyItem(BodyItemType.HTML, it.rows?.let { htmlForTable(it) } ?: "", listOf(), null, null)
                "images" -> BundleBodyItem(BodyItemType.HTML, it.images?.let { htmlForPageGallery(page, it, assets) } ?: "", listOf(), null, null)
                else -> null
            }
            item?.let { pageItems.add(it) }
        }
        // Inside apply, this is the path map returned by the writer; gallery assets collected
        // while building the body are stored and the page is registered.
        pageBundleWriter.writeBundle(pageBundle, pageItems, assets).apply {
            val dbAssets = update(assets, this, pageBundle).toMutableList()
            db.update(dbAssets, pageBundle, "_pages")
            bundleRegistry.registerBundle(pageBundle.bundleId, page.modified.toString())
        }
    }

    /**
     * Cell text is inserted without escaping. For example, [["a","b"]] gives
     * "<table><tr><td>a</td><td>b</td></tr></table>".
     */
    private fun htmlForTable(rows: List<List<String>>): String {
        val builder = StringBuilder()
        builder.append("<table>")
        rows.forEach {
            builder.append("<tr>")
            it.forEach {
                builder.append("<td>$it</td>")
            }
            builder.append("</tr>")
        }
        builder.append("</table>")
        return builder.toString()
    }

    /**
     * Appends one gallery asset per image to the caller's assets list while building the slider
     * HTML. An image URL without a last path segment is skipped entirely.
     */
    private fun htmlForPageGallery(page: MagnusPage, images: List<MagnusPageImage>, assets: MutableList<DownloadableAsset>): String {
        val builder = StringBuilder("<div class='gallery-slider'><ul>")
        images.forEach {
            val filename = Uri.parse(it.url).lastPathSegment ?: return@forEach
            val asset = DownloadableAsset(filename, it.url, DownloadableAsset.ContentType.Image).apply {
                lastUpdated = page.modified ?: Date()
                // Inside apply, relativePath is the new asset's own property, so the resource id
                // combines the page id with the asset's path.
                resourceId = "${page.id}-$relativePath"
                action = DownloadableAsset.ContentAction.Download
                parent = bundleId(page)
            }
            var alt = ""
            if (it.caption != null && it.caption != "") {
                // Apostrophes become &apos; so a caption cannot close the single-quoted alt
                // attribute.
                alt = "alt='${it.caption.replace("'", "&apos;")}'"
            }
            // Both the link and the image point to images/<filename>, so the writer must place
            // Image assets in that folder of the page bundle.
            builder.append("<li><a href='images/$filename'><img $alt src='images/$filename'></a></li>")
            assets.add(asset)
        }
        builder.append("</ul></div>")
        return builder.toString()
    }

    /**
     * Markers become pin-only places with no body or assets, and they are never registered. Their
     * ids come from the section id and the index within that section.
     */
    private fun handleMarker(marker: MagnusMarker, section: MagnusSection, index: Int) {
        val markerBundleId = bundleId(marker, section, index)
        val markerBundle = PageBundle(context, markerBundleId, 1, 0L, false).apply {
            // FROM_HTML_MODE_LEGACY needs API 24; older devices use the one-argument fromHtml.
            // Either way tags are stripped to plain text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title = Html.fromHtml(marker.title, Html.FROM_HTML_MODE_LEGACY).toString()
                subtitle = Html.fromHtml(marker.summary, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                title = Html.fromHtml(marker.title).toString()
                subtitle = Html.fromHtml(marker.summary).toString()
            }
            type = PageBundle.PAGE_TYPE_PLACE
            latitude = marker.lat
            longitude = marker.lng
            pinName = marker.iconType
            isPinOnly = true
            isIncludeInDefaultMap = true
            badgeGroups = arrayOf()
        }
        pageBundleWriter.writeBundle(markerBundle, listOf(), listOf())
    }

    private fun handleLocation(location: MagnusLocation, section: MagnusSection, addToAllPlacesOnly: Boolean = false): DefinedWaypoint {
        val locationBundleId = bundleId(location)
        val status = status(locationBundleId, location.modified)
        val locationBundle = PageBundle(context, locationBundleId, 1, 0L, false).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                title = Html.fromHtml(location.title, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                title = Html.fromHtml(location.title).toString()
            }
            latitude = location.lat
            longitude = location.lng
            // Hyphens are removed before parsing, so "1-04" gives 104; a null or non-numeric value
            // gives Int.MAX_VALUE, which places that location last.
            order = location.beaconOrder?.replace("-", "")?.toIntOrNull() ?: Int.MAX_VALUE
            type = PageBundle.PAGE_TYPE_PLACE
            beaconId = location.beaconID
            this.section = section.id
            badgeGroups = arrayOf(section.id)
            isIncludeInDefaultMap = true
        }
        // This early return happens only on the unchanged-section path; the bundle built above is
        // then discarded.
        if (addToAllPlacesOnly && status == BundleStatus.UNCHANGED) {
            return definedWaypoint(location, locationBundleId)
        }
        val items = mutableListOf<BundleBodyItem>()
        val galleryAssets = mutableListOf<DownloadableAsset>().also { it.addAll(galleryImagesFromResources(location.resources)) }
        // The first gallery photo is reused as the badge, downloaded and cropped to icon size.
        val badgeAsset = galleryAssets.firstOrNull()?.url?.let { badgeUrl -> DownloadableAsset("badge.png", badgeUrl, DownloadableAsset.ContentType.Icon).apply {
            lastUpdated = location.modified
            resourceId = "${location.id}-icon"
            action = DownloadableAsset.ContentAction.DownloadThenCropToIcon
        }}
        badgeAsset?.let { galleryAssets.add(it) }
        // The location summary is always the first body item, ahead of the resource sections.
        val summaryParagraph = HtmlElement("p", location.summary, "")
        items.add(BundleBodyItem(BodyItemType.HTML, HtmlBody().add(summaryParagraph).string(), listOf(), null, null))
        val (resourceBodyItems, resourceAssets) = bodyItemsFromResources(location.resources)
        items.addAll(resourceBodyItems)
        // Category audio and document items carry their own assets, which are collected here so
        // they are downloaded. The additional resources are folded into HTML, so their assets
        // arrive separately as resourceAssets.
        items
            .filter { it.assets.isNotEmpty() }
            .forEach { galleryAssets.addAll(it.assets) }
        galleryAssets.addAll(resourceAssets)
        pageBundleWriter.writeBundle(locationBundle, items, galleryAssets).apply {
            val dbAssets = update(galleryAssets, this, locationBundle).toMutableList()
            db.update(dbAssets, locationBundle, section.id)
            bundleRegistry.registerBundle(locationBundle.bundleId, location.modified.toString())
        }
        return definedWaypoint(location, locationBundleId)
    }

    /**
     * Heading text for each resource category; a category not in this map falls back to its
     * capitalised name.
     */
    private val categoryHeadings = mapOf(
        "advice" to "Advice \u2192",
        "landscape" to "Landscape \u2193",
        "historical" to "Historical \u2190",
        "response" to "Response \u2191",
        "reflective" to "Reflective \u2192\u2190",
        "engagement" to "Engagement \u2190\u2192",
        "prayer" to "Prayer \u26ac",
    )

    /**
     * Categories are emitted in this fixed order, each with a heading only when it has audio or
     * document items. Non-additional resources in other categories never appear. All additional
     * resources go into one COLLAPSE item built from each item's toHtml(null) output.
     */
    private fun bodyItemsFromResources(resources: List<MagnusResource>): Pair<List<BundleBodyItem>, List<DownloadableAsset>> {
        val items = mutableListOf<BundleBodyItem>()
        listOf("advice", "landscape", "historical", "response", "reflective", "engagement", "prayer").forEach { category ->
            val audioItems = resources.filter { it.type == "audio" && it.category == category && it.additional == false }.map { BundleBodyItem(BodyItemType.AUDIO, "",
                listOf(DownloadableAsset("audio_${it.id}.mp3", it.url, DownloadableAsset.ContentType.Audio, it.id, it.modified)), it.summary, null) }
            val pdfItems = resources.filter { it.type == "document" && it.category == category && it.additional == false }.map { BundleBodyItem(BodyItemType.DOCUMENT, it.summary,
                listOf(DownloadableAsset("document_${it.id}.pdf", it.url, DownloadableAsset.ContentType.Document, it.id, it.modified)), it.title, null) }

            val heading = categoryHeadings[category] ?: category.capitalize()
            val catItem = BundleBodyItem(BodyItemType.HTML, "<h1 class='resource-section'>${heading}</h1>", listOf(), null, null)
            if (audioItems.isEmpty() && pdfItems.isEmpty()) {
                return@forEach
            }
            items.addAll(listOf(catItem))
            items.addAll(audioItems)
            items.addAll(pdfItems)
        }
        val additionalItems = resources.filter { listOf("audio", "document").contains(it.type) && it.additional }.map {
            if (it.type == "audio") {
                BundleBodyItem(BodyItemType.AUDIO, "", listOf(DownloadableAsset("audio_${it.id}.mp3", it.url, DownloadableAsset.ContentType.Audio, it.id, it.modified)), it.summary, null)
            } else {
                BundleBodyItem(BodyItemType.DOCUMENT, it.summary, listOf(DownloadableAsset("document_${it.id}.pdf", it.url, DownloadableAsset.ContentType.Document, it.id, it.modified)), it.title, null)
            }
        }
        if (additionalItems.isNotEmpty()) {
            val combinedItem = BundleBodyItem(BodyItemType.COLLAPSE, additionalItems.mapNotNull { it.toHtml(null) }.joinToString(""), listOf(), null, null, mutableMapOf("revealHeader" to "Show additional resources", "hideHeader" to "Hide additional resources"))
            items.add(combinedItem)
        }
        val assets = additionalItems.flatMap { it.assets }
        return Pair(items, assets)
    }

    /**
     * Only photos are used, indexed among photos alone. A URL ending in "hill_fade.png" at index 2
     * becomes "gallery_2_fade.png", and a path without an extension gets ".jpg". A malformed URL
     * throws.
     */
    private fun galleryImagesFromResources(resources: List<MagnusResource>): List<DownloadableAsset> {
        return resources.filter { it.type == "photo" }.mapIndexed { index, resource ->
            val fade = if (File(URL(resource.url).path).nameWithoutExtension.endsWith("_fade")) "_fade" else ""
            val extension = File(URL(resource.url).path).extension
            val filename = "gallery_$index$fade.${if (extension == "") { "jpg"} else { extension }}"
            DownloadableAsset(filename, resource.url, DownloadableAsset.ContentType.TopGalleryImage).apply {
                resourceId = resource.id
                lastUpdated = resource.modified
            }
        }
    }

    /**
     * Callbacks can arrive on the downloader's callback thread, on a coroutine worker or on the
     * main thread, so implementations should not assume the UI thread.
     */
    interface MagnusUpdaterListener {
        fun bundleCreationSuccess()
        fun bundleCreationFailed(reason: String)
        fun bundlesUpToDate()
    }

    /**
     * Assets without a URL are dropped. Every kept asset gets the bundle as its parent, and its
     * path is filled in only when it is still null.
     */
    fun update(assets: List<DownloadableAsset>, paths: Map<BundleWriter.PathType, String>, bundle: LanbeTroBundle): List<DownloadableAsset> =
        assets.filter { it.url != null }
            .map {
                // A path that is already set is kept. Content types missing from the map (icons,
                // KML) go in the writer's EnBase folder, while for example an Image "a.jpg" goes
                // in its Images folder.
                if (it.path == null) {
                    val type = mapOf(
                        DownloadableAsset.ContentType.Image to BundleWriter.PathType.Images, DownloadableAsset.ContentType
                            .TopGalleryImage to BundleWriter.PathType.Images, DownloadableAsset.ContentType.Audio to BundleWriter.PathType.Audio, DownloadableAsset.ContentType.Video to BundleWriter.PathType.Video, DownloadableAsset.ContentType.Document to BundleWriter.PathType.Documents
                    )[it.contentType]
                    it.path = File(paths[type ?: BundleWriter.PathType.EnBase] ?: "", it.relativePath).path
                }
                it.parent = bundle.bundleId
                it
            }

    /**
     * Bundle ids are prefixed by kind, so "north" becomes "trail-north" and location "12" becomes
     * "place-12". The deletion filters and the registry both rely on these exact strings.
     */
    fun bundleId(section: MagnusSection) = "trail-${section.id}"
    fun bundleId(location: MagnusLocation) = "place-${location.id}"
    fun bundleId(marker: MagnusMarker, section: MagnusSection, index: Int) = "placemarker-${section.id}-$index"
    fun bundleId(page: MagnusPage) = "page-${page.id}"
    fun definedWaypoint(location: MagnusLocation, placeBundleId: String) = DefinedWaypoint(location.title, location.summary, location.lat, location.lng).apply {
        this.placeBundleId = placeBundleId
    }

    /**
     * NEW means the registry has no entry. MODIFIED means hasBundleChanged reports a difference
     * from lastModified.toString(), which is the same string form that registerBundle stores.
     */
    fun status(bundleId: String, lastModified: Date): BundleStatus = when {
            bundleRegistry.isBundleNew(bundleId) -> BundleStatus.NEW
            bundleRegistry.hasBundleChanged(bundleId, lastModified.toString()) -> BundleStatus.MODIFIED
            else -> BundleStatus.UNCHANGED
        }

    enum class BundleStatus{ NEW, MODIFIED, UNCHANGED }

    /**
     * The trailing "_" is what keeps this bundle out of both pruning filters.
     */
    private val faqsBundleId = "pagefaqs_"
}
