/*
 * Runs HeatmapManager against a local CmsServer on a free port (port 0) serving stubs/cms-content,
 * with the theme's auth and heatmap URLs pointed at it. The upload runs off the test thread, so
 * the tests alternate idling the main looper and sleeping until the server records a request or
 * time runs out. Sampled fixes are kept in the "HeatMapPrefs" shared preferences until an upload
 * succeeds; a new HeatmapManager sends what was kept.
 */
package uk.co.lanbetro.core.model

import android.os.Looper
import cmsserver.CmsServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.TestContent

@RunWith(RobolectricTestRunner::class)
class HeatmapUploadTest {
    /**
     * A field initializer, so each test method gets its own server on its own instance; tearDown
     * stops it.
     */
    private val server = CmsServer.start(0, File("stubs/cms-content"))

    @After
    fun tearDown() {
        server.stop()
        TestContent.resetTheme()
    }

    @Test
    fun aFixNearTheCentreIsUploaded() {
        TestContent.setTheme(
            "modules.updater.auth_url" to server.baseUrl + "/auth",
            "modules.updater.heatmap_url" to server.baseUrl + "/heatmap",
        )
        val app = RuntimeEnvironment.getApplication()
        val heatmap = HeatmapManager(app)
        // Longitude comes first and latitude second, as the uploaded lat 51.5 and lng -0.12 show.
        heatmap.locationUpdate(-0.1200, 51.5000)
        // A second fix within five minutes is not sampled.
        heatmap.locationUpdate(-0.1201, 51.5001)

        waitForUpload()
        // Each recorded entry has a prefix ended by a space, with the JSON body after it.
        val body = JSONObject(server.received().single().substringAfter(" "))
        assertTrue(body.getString("deviceId").isNotEmpty())
        val point = body.getJSONArray("locations").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals(listOf(51.5, -0.12), listOf(point.getDouble("lat"), point.getDouble("lng")))
        // Gives the success path time to clear the stored list, which it leaves as "[]".
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals("[]", app.getSharedPreferences("HeatMapPrefs", 0).getString("locations", null))
    }

    @Test
    fun aFailedUploadIsKeptAndSentOnTheNextStart() {
        TestContent.setTheme(
            "modules.updater.auth_url" to server.baseUrl + "/auth",
            "modules.updater.heatmap_url" to server.baseUrl + "/heatmap",
        )
        val app = RuntimeEnvironment.getApplication()
        server.setFailing(true)
        HeatmapManager(app).locationUpdate(-0.1200, 51.5000)
        // About two seconds of idling while the server fails, so no request is recorded and the
        // fix stays stored.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(server.received().isEmpty())

        server.setFailing(false)
        // Constructing a manager alone starts the upload of the stored fix; no new location is
        // given.
        HeatmapManager(app)
        waitForUpload()
        assertTrue(server.received().single().contains("51.5"))
    }

    /**
     * Polls for up to ten seconds and returns quietly on timeout, leaving the caller's assertions
     * to fail.
     */
    private fun waitForUpload() {
        val deadline = System.currentTimeMillis() + 10_000
        while (server.received().isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
