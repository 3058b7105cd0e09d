/*
 * Robolectric tests that download the noticeboard and the beacon configuration from the local CMS
 * server that startCmsServer starts. The server is started when each test's instance is created,
 * and it has already redirected the theme's noticeboard and beacon URLs. tearDown stops it and
 * restores the theme. Both tests poll with idleUntil while the downloads run on background
 * threads.
 */
package uk.co.lanbetro.core.updater

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardActivity

/**
 * The noticeboard and the beacon configuration, downloaded from the CMS server replacement.
 */
@RunWith(RobolectricTestRunner::class)
class ServerDownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A property initialiser, so JUnit starts a new server on a new free port for each test.
     */
    private val server = startCmsServer()

    @After
    fun tearDown() {
        server.stop()
        TestContent.resetTheme()
    }

    @Test
    fun theNoticeboardShowsTheServersItems() {
        val activity = startScreen(Intent(app, NoticeboardActivity::class.java))
        // Waits for up to 30 s until the server's winter item is visible.
        assertTrue(idleUntil { "Winter guided walk" in visibleText(activity.window.decorView) })
        // The summer item in the server's data must not appear on screen.
        assertTrue("Summer trail festival" !in visibleText(activity.window.decorView))
    }

    @Test
    fun theBeaconConfigurationComesFromTheServer() {
        // As the app starts it, now with the theme pointing at this server.
        BeaconManager.setup(app)
        // Loads asynchronously; the assertions wait until the beacon list is no longer empty.
        BeaconManager.updateAndStart()
        assertTrue(idleUntil { BeaconManager.configuration.beacons.isNotEmpty() })
        // Only the beacons flagged for monitoring are compared, in this order.
        assertEquals(listOf("beacon-westminster", "beacon-eye", "beacon-somerset"),
                BeaconManager.configuration.beacons.filter { it.monitor }.map { it.internalID })
        assertTrue(BeaconManager.configuration.notifications.isNotEmpty())
    }
}
