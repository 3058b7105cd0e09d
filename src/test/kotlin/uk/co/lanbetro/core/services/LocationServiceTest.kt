package uk.co.lanbetro.core.services

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.model.TrailCompletionManager

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)

    private fun feed(latitude: Double, longitude: Double) {
        SystemClock.sleep(1000)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence("android.text").toString() }

    @Test
    fun placesNearAFixRaiseAlertsAndCheckInToTheActiveTrail() {
        TestContent.install()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val trails = TrailCompletionManager(app)
        trails.startTrail("trail-riverside")
        Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        feed(51.5050, -0.1300)
        assertTrue(notificationTexts().toString(), notificationTexts().any { it.contains("Old Oak") })
        assertFalse(trails.isPlaceCompletedForTrail("place-oak"))

        feed(51.5034, -0.1197)
        assertTrue(trails.isPlaceCompletedForTrail("place-eye"))
        assertTrue(notificationTexts().contains("You have visited 1 of 3 places"))

        // Far from every place nothing changes.
        feed(51.4000, -0.1000)
        assertEquals(1, trails.trailNumberCompletedPlaces())
    }
}
