/*
 * Robolectric tests that run the content feed update through the app's own screens against a local
 * CMS server, then check the bundles written, the server's request log and the updater's resource
 * table. startFeedServer starts the server through startCmsServer and then redirects the theme's
 * updater download URL to the server's /magnus feed. Each test stores the server in the lateinit
 * field so that tearDown can stop it and restore the theme. Screens are driven by runScreen, which
 * returns the next screen's intent when the update succeeds, or null once an error dialog shows.
 */
package uk.co.lanbetro.core.updater

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.cms.BundleFileManager
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterActivity
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterAssetDownloader
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterAssetUpdaterListener
import uk.co.lanbetro.core.modules.updater.MagnusUpdaterDatabase
import uk.co.lanbetro.core.modules.updater.PartialSyncActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.storage.StorageManager

/**
 * The content feed update (MagnusUpdater) as the app runs it from its screens, against the CMS
 * server replacement.
 */
@RunWith(RobolectricTestRunner::class)
class ContentUpdateTest {
    /**
     * Each test gets a fresh folder that is deleted afterwards, which holds an editable copy of
     * the stub content so the shared stubs directory is never changed.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned at the start of each test; a test that fails before assigning it leaves it
     * uninitialised, so tearDown wraps stop() in runCatching, which also absorbs a second stop in
     * the failing-server test.
     */
    private lateinit var server: cmsserver.CmsServer

    @After
    fun tearDown() {
        runCatching { server.stop() }
        // Undoes both startCmsServer's URL overrides and any setTheme calls in the test, so the
        // next test starts from the shipped theme.
        TestContent.resetTheme()
    }

    /** The server replacement, with the theme's updater on the content feed in place of the shipped CMS v1 import. */
    private fun startFeedServer(content: File = File("stubs/cms-content")) = startCmsServer(content).also {
        // Here it is the server just started, so the feed URL follows the free port it bound to.
        TestContent.setTheme("modules.updater.api_version" to null, "modules.updater.download_url" to it.baseUrl + "/magnus")
    }

    /**
     * Only the next screen's intent is kept: null means the updater ended in a dialog instead of
     * moving on.
     */
    private fun update(intent: Intent = Intent(app, UpdaterActivity::class.java)): Intent? = runScreen(intent).second

    @Test
    fun firstRunFillsTheBundlesAndTheAppShowsThem() {
        server = startFeedServer()
        // Onboarding ends in the update.
        val next = update(Intent(app, UpdaterActivity::class.java).putExtra("INITIAL_UPDATE", true))
        // After a successful initial update the updater hands over to MainActivity.
        assertEquals(MainActivity::class.java.name, next?.component?.className)

        val trails = LanbeTroBundleManager.getBundles(app, "Trails", "trail", TrailBundle::class.java)
        // List equality, so the bundles must also come back in this order.
        assertEquals(listOf("trail-riverside", "trail-park-loop"), trails.map { it.bundleId })
        val places = LanbeTroBundleManager.getBundles(app, "PageBundles", "place", PageBundle::class.java)
        assertTrue(places.map { it.title }.containsAll(listOf("Westminster Bridge", "London Eye", "Somerset House")))
        // An empty list means no resource row is left pending after a full update.
        assertEquals(listOf<Any>(), MagnusUpdaterDatabase(app).resourcesToDownload().map { it.path })

        // Committed synchronously so the flag is stored before MainActivity is created from the
        // updater's intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run_done", true).commit()
        val main = startScreen(next!!)
        // Polls for up to 30 s until both trail titles appear among the visible TextViews of the
        // main screen.
        assertTrue(idleUntil { visibleText(main.window.decorView).let { "Riverside Walk" in it && "Park Loop" in it } })
    }

    @Test
    fun anUpdateFromSettingsFetchesOnlyWhatChanged() {
        // Working on a copy lets the test rewrite magnus.json without touching the stubs other
        // tests read.
        val copy = folder.newFolder("content")
        File("stubs/cms-content").copyRecursively(copy)
        server = startFeedServer(copy)
        update()
        // The server logs each request as method and path, so more than ten media GETs shows that
        // the first run downloaded the whole media set.
        val firstRun = server.requests().filter { it.startsWith("GET /media/") }
        assertTrue(firstRun.size > 10)

        // The editor replaces the London Eye photo.
        val edited = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date(System.currentTimeMillis() + 60_000))
        val feed = File(copy, "magnus.json")
        // Only entries whose modified value is directly followed by an id of eye or r3 change; $1
        // and $2 keep the text around the date, so "modified": "old", "id": "eye" becomes
        // "modified": "<edited>", "id": "eye".
        feed.writeText(feed.readText()
                .replace(Regex("(\"modified\": \")[^\"]*(\",\\s*\"id\": \"(eye|r3)\")"), "$1$edited$2"))
        // Moves the feed file's own modification time 5 s ahead, so the file itself is also newer
        // than at the first run.
        feed.setLastModified(System.currentTimeMillis() + 5_000)
        // Marks where the second run's requests begin in the server's log.
        val before = server.requests().size
        assertEquals(MainActivity::class.java.name, update()?.component?.className)

        val secondRun = server.requests().drop(before).filter { it.startsWith("GET ") }
        // WordPress requests under /wp/ are left out; as a set, the rest must be exactly the feed
        // and the one edited image.
        assertEquals(setOf("GET /magnus", "GET /media/eye.png"), secondRun.filter { !it.startsWith("GET /wp/") }.toSet())
    }

    @Test
    fun partialSyncDownloadsTheChosenSections() {
        server = startFeedServer()
        // Enables partial sync with two sections; the id, name and icon arrays are matched by
        // index.
        TestContent.setTheme("modules.partial_sync.enabled" to true,
                "modules.partial_sync.section_ids" to JSONArray(listOf("riverside", "park-loop")),
                "modules.partial_sync.section_names" to JSONArray(listOf("Riverside Walk", "Park Loop")),
                "modules.partial_sync.section_icons" to JSONArray(listOf("ui_tabbar_icon_trails", "ui_tabbar_icon_map")))
        val picker = startScreen(Intent(app, PartialSyncActivity::class.java).putExtra("FIRST_TIME", true))
        val list = picker.findViewById<RecyclerView>(R.id.rcvSections)
        // The list is never laid out by a window here, so it is measured and laid out by hand;
        // without this findViewHolderForAdapterPosition finds no holder.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Ticks the first section, riverside.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.chkSelected).performClick()
        picker.findViewById<Button>(R.id.btnStartDownload).performClick()
        // On a mobile network the picker warns first.
        latestDialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        // Runs the work posted by the clicks, which starts the updater screen.
        shadowOf(Looper.getMainLooper()).idle()
        val updater = nextAppScreen()!!
        assertEquals(MagnusUpdaterActivity::class.java.name, updater.component?.className)

        // Runs the updater intent the picker built.
        assertEquals(MainActivity::class.java.name, update(updater)?.component?.className)
        val kml = { trail: String -> File(LanbeTroBundleManager.rootBundlesPath(app), "Trails/$trail/en/trail.kml") }
        // With only riverside synced, every resource still pending belongs to park-loop.
        assertEquals(setOf("park-loop"), MagnusUpdaterDatabase(app).resourcesToDownload().map { it.section }.toSet())
        assertTrue(kml("trail-riverside").isFile)

        // Choosing the other section later removes the first one's files.
        AppPreferences(app).partialSyncSections = setOf("park-loop")
        update(Intent(app, MagnusUpdaterActivity::class.java).putExtra("SKIP_UPDATE_CHECK", true))
        // The roles swap: only riverside is now pending, and its KML is deleted.
        assertEquals(setOf("riverside"), MagnusUpdaterDatabase(app).resourcesToDownload().map { it.section }.toSet())
        assertTrue(kml("trail-park-loop").isFile && !kml("trail-riverside").exists())
    }

    @Test
    fun aResourceWithoutUrlOrThatCannotBeWrittenCountsAsAFailure() {
        server = startFeedServer()
        // Resources are written under this directory, which must exist.
        val dir = StorageManager.getDir(app)!!
        // A directory named taken blocks writing a resource file at that path.
        File(dir, "taken").mkdirs()
        val db = MagnusUpdaterDatabase(app)
        // Two rows inserted directly: one without a URL, and one whose URL is valid but whose path
        // is the blocking directory, with lastUpdated one day (86,400,000 ms) ahead.
        db.writableDatabase.execSQL("INSERT INTO resource (path, url, lastUpdated) VALUES ('no-url.png', NULL, NULL), " +
                "('taken', '${server.baseUrl}/media/eye.png', ${System.currentTimeMillis() + 86_400_000})")
        // -1 means not yet completed; the listener may be called from another thread, hence the
        // atomic.
        val result = AtomicInteger(-1)
        MagnusUpdaterAssetDownloader(app, db, BundleFileManager(app, dir.absolutePath), object : MagnusUpdaterAssetUpdaterListener {
            override fun updateProgress(name: String, remaining: Int, total: Int) {}
            override fun updateCompleted(success: Boolean, failures: Int) = result.set(failures)
        }).start()
        // Both are counted and the downloads still end.
        assertTrue(idleUntil { result.get() >= 0 })
        // Both rows count as failures: two.
        assertEquals(2, result.get())
    }

    @Test
    fun aFailingOrMissingServerEndsInTheErrorDialog() {
        server = startFeedServer()
        // In the first case the feed server answers with failures.
        server.setFailing(true)
        // The first case changes nothing further; the second stops the server altogether and
        // switches to the v2 import.
        val cases = listOf({ }, {
            // The CMS v2 import with the server down.
            server.stop()
            TestContent.setTheme("modules.updater.api_version" to "2")
        })
        for (case in cases) {
            case()
            val (activity, next) = runScreen(Intent(app, UpdaterActivity::class.java))
            // No next screen: runScreen stopped because a dialog showed.
            assertEquals(null, next)
            val dialog = latestDialog()!!
            assertTrue(shadowOf(dialog).message.startsWith("Something went wrong when updating the content"))
            // Dismissing the dialog through its neutral button must finish the updater screen.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
        }
    }
}
