package uk.co.lanbetro.core.updater

import android.content.Intent
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.CmsDatabaseUpdater
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.cms.StreamingContentDownloader
import uk.co.lanbetro.core.model.ContentItemCollection
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.language.LanguageSelector
import uk.co.lanbetro.core.modules.updater.UpdaterActivity

/**
 * The CMS importers the theme's updater settings select (modules.updater.api_version), each run
 * from the updater screen against the CMS server replacement; the WordPress import follows them
 * when the theme has modules.wordpress.urls.
 */
@RunWith(RobolectricTestRunner::class)
class ImportersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val content = Files.createTempDirectory("cms-content").toFile().also { File("stubs/cms-content").copyRecursively(it) }
    private val server = startCmsServer(content)

    @After
    fun tearDown() {
        server.stop()
        content.deleteRecursively()
        TestContent.resetTheme()
    }

    /** force: as after a language change in the settings. */
    private fun runUpdate(force: Boolean = false) {
        assertEquals(MainActivity::class.java.name,
                runScreen(Intent(app, UpdaterActivity::class.java).putExtra("FORCE_UPDATE", force)).second?.component?.className)
        assertEquals(listOf<Any>(), StreamingContentDownloader.pendingDownloads(app).map { it.url })
    }

    private fun ids(container: String, type: String) =
            LanbeTroBundleManager.getBundles(app, container, type, PageBundle::class.java).map { it.bundleId }

    private fun searchIds(word: String) = BundleDatabase.getInstance()!!.querySearch(word).map { it.bundleId }

    @Test
    fun cmsV2WritesBundlesAndSearchRows() {
        // Plain data, without translations.
        TestContent.setTheme("modules.updater.api_version" to "2", "modules.wordpress.urls" to null)
        // A waypoint whose place is not in the data is left out of the trail.
        val data = File(content, "v2/data.json")
        data.writeText(data.readText().replaceFirst(Regex("(\"Look up at the wheel\"\\s*\\},)"), "$1 {\"id\": \"cafe\", \"description\": \"Tea\"},"))
        // An audio URL with an escaped space: the place's player finds the file under its decoded name.
        // Another escape stays in the file's name, and the player finds it (the history page's audio).
        File(content, "media/river-intro.mp3").copyTo(File(content, "media/river intro.mp3"))
        File(content, "media/river-intro.mp3").copyTo(File(content, "media/café.mp3"))
        data.writeText(data.readText().replaceFirst("river-intro.mp3", "caf%C3%A9.mp3").replace("river-intro.mp3", "river%20intro.mp3"))
        runUpdate()

        assertTrue(ids("PageBundles", "place").containsAll(listOf("place-westminster", "place-eye", "place-pond")))
        assertEquals(setOf("trail-riverside", "trail-park-loop"),
                LanbeTroBundleManager.getBundles(app, "Trails", "trail", TrailBundle::class.java).map { it.bundleId }.toSet())
        val welcome = LanbeTroBundleManager.getBundle(app, "page-welcome", "PageBundles", "page", PageBundle::class.java)!!
        assertEquals("Welcome", welcome.title)
        assertTrue(File(welcome.pathToBundleContent, "index.html").readText().contains("Walks and places along the river"))
        assertEquals(listOf("place-eye"), searchIds("wheel"))
        val westminster = LanbeTroBundleManager.getBundle(app, "place-westminster", "PageBundles", "place", PageBundle::class.java)!!
        assertTrue(File(AudioPlaybackRequest.forPlace(westminster, westminster.contentItems.first { it.type == ContentType.AUDIO }).path).isFile)
        val history = LanbeTroBundleManager.getBundle(app, "page-history", "PageBundles", "page", PageBundle::class.java)!!
        assertTrue(File(AudioPlaybackRequest.forPlace(history, history.contentItems.first { it.type == ContentType.AUDIO }).path).isFile)
        assertEquals(mapOf(0 to "place-westminster", 1 to "place-eye", 2 to "place-somerset"),
                LanbeTroBundleManager.getBundle(app, "trail-riverside", "Trails", "trail", TrailBundle::class.java)!!.waypointPlaceMap)

        // Keys in the data, their texts from the translations, with either language chosen: the
        // chosen language names the bundles' folder.
        TestContent.setTheme("modules.updater.data_url" to server.baseUrl + "/v2/localised",
                "modules.updater.translations_url" to server.baseUrl + "/v2/translations")
        for (language in listOf("en", "cy")) {
            LanguageSelector(app).setCurrentLanguage(language)
            runUpdate(force = language == "cy")
            assertEquals("Croeso", LanbeTroBundleManager.getBundle(app, "page-welcome", "PageBundles", "page", PageBundle::class.java)!!.title)
        }
    }

    @Test
    fun anHtmlItemWithoutDataStillIndexesItsPage() {
        val page = PageBundle(app, "page-note", PageBundle.CONTAINER).apply {
            title = "Lighthouse"
            contentItems = ContentItemCollection.fromJsonArray(JSONArray("""[{"type": "HTML"}]"""))
        }
        BundleDatabase.setup(app)
        CmsDatabaseUpdater().updateBundle(page)
        assertEquals(listOf("page-note"), searchIds("lighthouse"))
    }

    @Test
    fun cmsV1AndWordPressWriteBundlesAndSearchRows() {
        TestContent.setTheme("modules.updater.api_version" to "1",
                "modules.updater.download_url" to server.baseUrl + "/v1")
        runUpdate()

        assertTrue(ids("PageBundles", "place").containsAll(listOf("place1", "place2", "place5")))
        assertTrue(LanbeTroBundleManager.getBundles(app, "Trails", "trail", TrailBundle::class.java).isNotEmpty())
        assertEquals(listOf("place2"), searchIds("wheel").filter { !it.endsWith("__wp__") })
        // The WordPress entries, their search rows and their thumbnails
        val cafe = searchIds("coffee").single()
        assertTrue(cafe, cafe.contains("river-cafe") && cafe in ids("PageBundles", ""))
        assertTrue(LanbeTroBundleManager.getBundle(app, cafe, "PageBundles", null, PageBundle::class.java)!!.badgePath.isFile)
        assertTrue(BundleDatabase.getInstance()!!.queryAllCategories().isNotEmpty())

        // Run again after an edit: the registry skips the unchanged bundles, no asset is fetched
        // again, and the app shows the edited place.
        val data = File(content, "v1/index.json")
        data.writeText(data.readText().replaceFirst("\"name\": \"London Eye\"", "\"name\": \"The London Eye\""))
        val before = server.requests().size
        runUpdate()
        assertEquals(listOf<String>(), server.requests().drop(before).filter { it.startsWith("GET /media/") })
        assertEquals("The London Eye", LanbeTroBundleManager.getBundle(app, "place2", "PageBundles", "place", PageBundle::class.java)!!.title)
    }
}
