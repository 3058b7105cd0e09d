/*
 * Follows a user along trail-riverside. A simulated GPS fix decides which places may be checked
 * in, then auto check-ins through TrailCompletionManager advance and complete the trail, which
 * makes its reward and survey available and posts notifications. setUp installs the content and
 * grants both location permissions that CheckInManager asks for.
 */
package uk.co.lanbetro.core.model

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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.TestContent

@RunWith(RobolectricTestRunner::class)
class CheckInTrailCompletionTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestContent.install()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun place(id: String) =
        LanbeTroBundleManager.getBundle(app, id, PageBundle.CONTAINER, PageBundle.TYPE_PLACE, PageBundle::class.java)!!

    /**
     * determineIfCanCheckIn answers through a callback that may be posted to the main looper;
     * idling runs it, and the result stays null if it is never called.
     */
    private fun canCheckIn(place: PageBundle): Boolean? {
        var result: Boolean? = null
        CheckInManager(app).determineIfCanCheckIn(place) { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    /**
     * Reads the "android.text" extra, the body text, of every notification posted so far.
     */
    private fun notificationTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence("android.text").toString() }

    @Test
    fun checkingInAtEveryPlaceOfATrailCompletesIt() {
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix lies beside place-westminster and away from place-eye; time and
        // elapsedRealtimeNanos are set to now so the fix is fresh rather than dated at zero.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5008; longitude = -0.1245; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        assertEquals(true, canCheckIn(place("place-westminster")))
        assertEquals(false, canCheckIn(place("place-eye")))

        val trails = TrailCompletionManager(app)
        val rewards = LanbeTroBundleManager.getBundle(app, "reward1", RewardBundle.CONTAINER, null, RewardBundle::class.java)!!
        trails.startTrail("trail-riverside")
        assertTrue(trails.handleAutoCheckIn(app, place("place-westminster")))
        // A second check-in at a place already done on this trail returns false.
        assertFalse(trails.handleAutoCheckIn(app, place("place-westminster")))
        // place-oak is on another trail, so it does not count here.
        assertFalse(trails.handleAutoCheckIn(app, place("place-oak")))
        // Somerset is accepted before the eye, so check-ins are unordered unless the theme says
        // otherwise.
        assertTrue(trails.handleAutoCheckIn(app, place("place-somerset")))
        // The total is 3, not 4, because the unlinked cafe waypoint has no place.
        assertEquals(listOf(2, 3), listOf(trails.trailNumberCompletedPlaces(), trails.trailNumberTotalPlaces()))
        // Waypoint index 3 is place-somerset's, which sits after the cafe waypoint.
        assertTrue(trails.isWaypointCompleted(3))
        assertFalse(trails.isWaypointConnectedToPlace(2))
        assertTrue(notificationTexts().contains("You have visited 2 of 3 places"))
        // The trail's reward is held back until the trail is complete.
        assertFalse(rewards.isRewardAvailable("river-tea"))

        assertTrue(trails.handleAutoCheckIn(app, place("place-eye")))
        assertTrue(trails.isTrailCompleted())
        assertEquals(1, trails.numberOfCompletedTrails())
        assertTrue(rewards.isRewardAvailable("river-tea"))
        // hunt-prize belongs to the treasure hunt, so finishing a trail does not release it.
        assertFalse(rewards.isRewardAvailable("hunt-prize"))
        val surveys = SurveyBundleManager(app)
        assertTrue(surveys.retrieveSurveyState(app, surveys.survey("survey-riverside")!!).isAvailable)
        // Completion posts both the trail notice and the unlocked survey's text.
        assertTrue(notificationTexts().containsAll(listOf("You have completed the trail", "Tell us.")))
    }
}
