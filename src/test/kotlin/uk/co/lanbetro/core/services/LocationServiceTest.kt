/*
 * Robolectric tests that drive LocationService with simulated GPS fixes through the shadowed
 * LocationManager and check the notifications it posts and the places it checks in on the active
 * trail. Each test first calls startServiceOnTrail, which loads the test content, grants location
 * permissions, enables GPS, starts a trail and then starts the service. After that, feed delivers
 * one fix at a time. It advances the clock a second before each fix and drains the main looper
 * after it, so the service's callbacks have run before any assertion reads notifications or trail
 * state.
 */
package uk.co.lanbetro.core.services

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.model.HeatmapManager
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.places.PlaceActivity

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    /**
     * Shared by every test; the LocationManager below is the one the shadow feeds fixes into.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)

    /**
     * Delivers one GPS fix at the given coordinates and lets the service react to it before
     * returning.
     */
    private fun feed(latitude: Double, longitude: Double) {
        // Under Robolectric this advances the simulated clock instead of blocking, so each fix is
        // one second later than the one before it.
        SystemClock.sleep(1000)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f
            // Both timestamps come from the clocks at the moment of the fix, so a fix fed after a
            // clock advance carries the advanced time.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Location callbacks and anything the service posts in response run only when the main
        // looper is drained.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the body text extra of every posted notification; one without that extra yields the
     * string "null", which matches none of the texts the tests look for.
     */
    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence("android.text").toString() }

    /**
     * Sets up the state each test needs and returns the trail manager, so tests can query
     * check-ins on "trail-riverside".
     */
    private fun startServiceOnTrail(): TrailCompletionManager {
        TestContent.install()
        // Without these grants and the enabled provider, the service has no fixes to receive.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The user's heatmap switch off: no uploads to whatever listens on the theme's server port.
        HeatmapManager.setEnabled(app, false)
        val trails = TrailCompletionManager(app)
        trails.startTrail("trail-riverside")
        // Creates the service and calls onStartCommand with flags 0 and start id 1, then drains
        // the looper so its location request is registered before the first feed.
        Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return trails
    }

    @Test
    fun placesNearAFixRaiseAlertsAndCheckInToTheActiveTrail() {
        val trails = startServiceOnTrail()
        val notificationManager = app.getSystemService(NotificationManager::class.java)

        feed(51.5050, -0.1300)
        assertTrue(notificationTexts().contains("Old Oak is nearby"))
        assertFalse(trails.isPlaceCompletedForTrail("place-oak"))
        // Picks out the Old Oak alert, then unwraps its PendingIntent to check that a tap opens
        // PlaceActivity.
        val alert = shadowOf(notificationManager).allNotifications.first { it.extras.getCharSequence("android.text") == "Old Oak is nearby" }
        val tap = shadowOf(alert.contentIntent).savedIntent
        assertEquals(PlaceActivity::class.java.name, tap.component!!.className)
        // Back at the same place on the same day: no second alert.
        notificationManager.cancelAll()
        // Moves away and comes back, so the second Old Oak fix is a fresh arrival on the same day
        // rather than a repeated fix at the same spot.
        feed(51.4000, -0.1000)
        feed(51.5050, -0.1300)
        assertFalse(notificationTexts().contains("Old Oak is nearby"))

        // A fix at a trail place checks it in and posts the trail progress, 1 of the trail's 3
        // places.
        feed(51.5034, -0.1197)
        assertTrue(trails.isPlaceCompletedForTrail("place-eye"))
        assertTrue(notificationTexts().contains("You have visited 1 of 3 places"))

        // While beacons are on, a place with a beacon is entered by its beacon, not by a fix.
        feed(51.5110, -0.1175)
        assertFalse(trails.isPlaceCompletedForTrail("place-somerset"))
        // Sends the same local broadcast a beacon detection would, naming the place's beacon id.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(LocationService.BROADCAST_PLACE_ENTERED)
            .putExtra(LocationService.EXTRA_BEACON_ID, "beacon-somerset"))
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
        // check-in happens only after this drain.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(trails.isPlaceCompletedForTrail("place-somerset"))
    }

    @Test
    fun aRenewedRequestOutlivesTheFirstOnesTwelveHours() {
        val trails = startServiceOnTrail()
        // 11 * 60 + 30 = 690 minutes, which puts the first request 11h30 old, with under an hour
        // left.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11 * 60 + 30))
        // A place alert renews the request once it has under an hour left.
        feed(51.5050, -0.1300)
        // Another hour makes the clock 12h30 past the first request, beyond its twelve hours; the
        // draining lets any expiry or renewal timers fire.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        shadowOf(Looper.getMainLooper()).idle()
        // The check-in passes only if a request is still delivering fixes after the first one has
        // run out.
        feed(51.5034, -0.1197)
        assertTrue(trails.isPlaceCompletedForTrail("place-eye"))
    }

    @Test
    fun theServiceNotificationChannelShowsItsNotification() {
        startServiceOnTrail()
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("location_service")
        // The channel must exist, and its importance must let its notifications show.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, channel.importance)
    }

    @Test
    fun aHelperPausedBeforeItsSettingsCheckEndsStartsNoUpdates() {
        startServiceOnTrail()
        var fixes = 0
        // The delegate only counts the fixes it is handed; the other callbacks do nothing.
        val helper = LocationHelper(app, object : LocationHelper.LocationHelperDelegate {
            override fun onLocationHelperConnected() {}
            override fun userDeniedAccessToLocation() {}
            override fun locationUpdated(location: Location?): Boolean { fixes++; return false }
        })
        helper.connect()
        // Pausing comes before the looper is drained, so it happens while the settings check begun
        // by connect is still pending.
        helper.pause()
        shadowOf(Looper.getMainLooper()).idle()
        feed(51.5050, -0.1300)
        // The later fix reaches the shadowed LocationManager but must not reach this helper.
        assertEquals(0, fixes)
    }
}
