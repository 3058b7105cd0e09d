/*
 * Checks under Robolectric that a nature friend is shown on the friends map as not found until the
 * location service gets a GPS fix at its place. The test enables friends through theme settings
 * with name and id placeholders and resets the friends database. It grants location and opens the
 * friends screen through handleUrl. It then takes the GoogleMap from the fragment's map callback.
 * After a started LocationService receives a simulated fix, the test checks the posted
 * notification and what a marker tap now does. Theme settings are reset after the test.
 */
package uk.co.lanbetro.core.screens

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsDatabase
import uk.co.lanbetro.core.modules.naturefriends.NatureFriendsFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.utils.handleUrl

@RunWith(RobolectricTestRunner::class)
class NatureFriendsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs the queued main-looper work. The map callback and the handling of location results are
     * checked only after this has run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() = TestContent.resetTheme()

    @Test
    fun theMapShowsFriendsThatAreFoundNearby() {
        TestContent.install()
        TestContent.setTheme("modules.friends.enabled" to true, "modules.friends.not_found_text" to "Not found yet",
            "modules.friends.found_notif_title" to "You found {{name}}", "modules.friends.found_notif_body" to "Take a photo with {{name}}",
            "modules.friends.found_notif_action_url" to "wt://souvenir/{{id}}")
        // The cooldowns are shared, so a friend found by an earlier test of this run is found again here.
        NatureFriendsDatabase(app).reset()
        // Onboarding asked for location before the visitor got here.
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        // handleUrl returns true for the friends link and only requests the next screen, so the
        // test starts that screen itself.
        assertTrue(handleUrl(page, true, "wt://friends", null, null))
        val friends = startScreen(nextAppScreen()!!) as androidx.fragment.app.FragmentActivity
        idle()
        val fragment = friends.supportFragmentManager.fragments.first { it is NatureFriendsFragment }
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment).getMapAsync { map = it }
        idle()

        val oak = map!!.markers.single()
        assertEquals(3f, oak.zIndex)
        // Before the friend is found, tapping its marker shows the not-found panel.
        map!!.performMarkerClick(oak)
        assertEquals(View.VISIBLE, friends.findViewById<View>(R.id.lyt_friend_not_found).visibility)

        // The location service finds the friend when the visitor reaches its place.
        Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        idle()
        SystemClock.sleep(1000)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5050; longitude = -0.1300; accuracy = 5f
            // Stamps the fix with the current wall-clock time and elapsed realtime, so it does not
            // carry zero times.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
        // Notification titles are read from the android.title extra. The theme's {{name}}
        // placeholder should appear filled in as Old Oak.
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence("android.title").toString() }
        assertTrue(texts.toString(), texts.contains("You found Old Oak"))

        // Once the friend is found, the marker tap hides the panel and opens the souvenir screen
        // with FRAME set to the friend's place, place-oak.
        map!!.performMarkerClick(map!!.markers.single())
        assertEquals(View.GONE, friends.findViewById<View>(R.id.lyt_friend_not_found).visibility)
        val souvenir = nextAppScreen()!!
        assertEquals(SouvenirActivity::class.java.name, souvenir.component!!.className)
        assertEquals("place-oak", souvenir.getStringExtra("FRAME"))
    }
}
