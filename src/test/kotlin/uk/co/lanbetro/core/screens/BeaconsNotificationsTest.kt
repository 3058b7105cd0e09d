/*
 * Tests beacon-driven and scheduled notifications. withBeacons installs content, starts a server,
 * replaces the beacon configuration, starts ranging and waits until the configuration holds
 * beacons; it then runs the test, and finally clears the range and stops the server even on
 * failure. inRange feeds a scan to the beacon SDK and idles the looper, so its effects are visible
 * when it returns. Tests read posted notifications by id and check each tap intent's target
 * screen, while the countdown and helper tests post notifications without beacons.
 */
package uk.co.lanbetro.core.screens

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.estimote.coresdk.recognition.packets.Beacon
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Date
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.LocationCountdownNotifier
import uk.co.lanbetro.core.modules.NotificationPublisher
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.beacons.BeaconsConfiguration
import uk.co.lanbetro.core.modules.notifications.NotificationHelper
import uk.co.lanbetro.core.modules.noticeboard.NoticeboardActivity
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.survey.SurveyActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.updater.idleUntil
import uk.co.lanbetro.core.updater.startCmsServer
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.updater.visibleText

@RunWith(RobolectricTestRunner::class)
class BeaconsNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the shadow of the notification manager, so posted notifications can be read back by
     * id.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = TestContent.resetTheme()

    /**
     * A missing text becomes the string "null", which then fails the equality checks.
     */
    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Each number becomes one beacon, differing from the others only in the argument taken from
     * it; passing no numbers means nothing is in range.
     */
    private fun inRange(vararg minors: Int) {
        // The manager is named in full to reach the SDK's manager rather than the app's
        // BeaconManager imported above.
        com.estimote.coresdk.service.BeaconManager.setBeaconsInRange(minors.map {
            Beacon(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), 100, it, -59, -62)
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the beacons as the app does at start, with the server reachable, and runs the test. */
    private fun withBeacons(test: () -> Unit) {
        TestContent.install()
        val server = startCmsServer()
        try {
            // A new configuration is set before setup, so the wait below only passes once beacons
            // have been loaded for this run.
            BeaconManager.configuration = BeaconsConfiguration()
            BeaconManager.setup(app)
            BeaconManager.updateAndStart()
            assertTrue(idleUntil { BeaconManager.configuration.beacons.isNotEmpty() })
            test()
        } finally {
            // Clearing the range leaves no beacon in range for the next test.
            inRange()
            server.stop()
        }
    }

    @Test
    fun aRangedBeaconRaisesItsPlaceNotificationWhichOpensThePlace() = withBeacons {
        // Ranging the beacon made from 3 makes Somerset House the current place and posts its
        // notice under id 3.
        inRange(3)
        assertEquals("place-somerset", BeaconManager.currentPlaceId)
        val notification = notifications.getNotification(3)!!
        assertEquals("Somerset House is here", text(notification))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
        // savedIntent is the intent wrapped by the notification's PendingIntent, so its target and
        // extras can be checked without sending it.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PlaceActivity::class.java.name, tap.component!!.className)
        // The tap intent marks the place screen as opened from a beacon.
        assertTrue(tap.getBooleanExtra("uk.co.lanbetro.core.activities.PageActivity.VIA_BEACON", false))
        val place = startScreen(tap)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(visibleText(place.window.decorView).contains("Somerset House"))
    }

    @Test
    fun beaconNotificationsFireOnceADayAndOnLeaving() = withBeacons {
        inRange(1)
        val welcome = notifications.getNotification(2)!!
        assertEquals("Welcome to the Riverside Walk", text(welcome))
        assertEquals(TrailInfoActivity::class.java.name, shadowOf(welcome.contentIntent).savedIntent.component!!.className)
        // Cancelling, leaving and re-entering range does not post the welcome again, so the
        // notification is limited by day, not by presence.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        inRange()
        inRange(1)
        assertNull(notifications.getNotification(2))

        // Leaving Somerset House says goodbye.
        inRange(3)
        // Leaving Somerset House clears the current place and posts a goodbye under id 2, the same
        // id the welcome used.
        inRange()
        assertNull(BeaconManager.currentPlaceId)
        val goodbye = notifications.getNotification(2)!!
        assertEquals("Thanks for walking with us", text(goodbye))
        assertEquals(NoticeboardActivity::class.java.name, shadowOf(goodbye.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun listenersHearWhenAScanWithoutThePlaceBeaconClearsThePlace() = withBeacons {
        // Counts broadcasts; the count is reset to 0 after entering Somerset, so only the clearing
        // is counted.
        var changes = 0
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { changes++ }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(BeaconManager.BROADCAST_CURRENT_PLACE_CHANGED))
        inRange(3)
        assertEquals("place-somerset", BeaconManager.currentPlaceId)
        changes = 0
        // The Westminster beacon's own scan holds no place beacon.
        inRange(3, 1)
        // The scan holding both 3 and 1 has cleared the place and sent exactly one broadcast.
        assertNull(BeaconManager.currentPlaceId)
        assertEquals(1, changes)
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    @Test
    fun aCountdownAlarmPostsItsNoticeOnAChannel() {
        TestContent.install()
        TestContent.setTheme("modules.location_countdown_notifier.bundle" to "place-eye",
            "modules.location_countdown_notifier.title" to "Last tour",
            "modules.location_countdown_notifier.message" to "The tour starts at %TIME%")
        val notifier = LocationCountdownNotifier(app, null)
        // The private scheduleNotification(Date, String, Int) is called by reflection with a time
        // a minute ahead, the text 14:30 and 0.
        LocationCountdownNotifier::class.java.getDeclaredMethod("scheduleNotification", Date::class.java, String::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(notifier, Date(System.currentTimeMillis() + 60_000), "14:30", 0)
        // single() asserts that exactly one alarm was scheduled.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The alarm's intent is handed to NotificationPublisher at once instead of waiting for the
        // alarm time.
        NotificationPublisher().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val notice = notifications.getNotification(10)!!
        // %TIME% in the theme's message is replaced by the time text, so "The tour starts at
        // %TIME%" becomes "The tour starts at 14:30".
        assertEquals("The tour starts at 14:30", text(notice))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notice.channelId))
    }

    @Test
    fun placeCheckInBadgeAndSurveyNotificationsArePosted() {
        TestContent.install()
        val place = LanbeTroBundleManager.getBundle(app, "place-eye", PageBundle.CONTAINER, null, PageBundle::class.java)!!
        val trail = LanbeTroBundleManager.getBundle(app, "trail-riverside", "Trails", null, TrailBundle::class.java)!!
        val survey = LanbeTroBundleManager.getBundle(app, "survey-riverside", "Surveys", null, SurveyBundle::class.java)!!
        val river = LanbeTroBundleManager.getSingletonBundle(app, "BadgeGroups", BadgesBundle::class.java)
            .badgeGroups.first { it.id == "river" }

        NotificationHelper.showPlaceVisitedNotification(app, place)
        NotificationHelper.showTrailCheckInNotification(app, trail, "You have visited 1 of 3 places", false, R.drawable.ic_place_notification, true)
        NotificationHelper.showBadgeAwardedNotification(app, place, river)
        NotificationHelper.showBadgeGroupAwardedNotification(app, place, river)
        NotificationHelper.showSurveyAvailableNotification(app, survey)

        // Each posted id is mapped to the screen its tap should start, and every one must also
        // have an existing channel.
        val screens = mapOf(3000 to PlaceActivity::class.java, 3001 to TrailInfoActivity::class.java,
            3003 to PlaceActivity::class.java, 3004 to PlaceActivity::class.java, 3006 to SurveyActivity::class.java)
        for ((id, screen) in screens) {
            val notification = notifications.getNotification(id)!!
            assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId))
            assertEquals(screen.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        }
        assertEquals("London Eye is nearby", text(notifications.getNotification(3000)))
        assertEquals("You have visited 1 of 3 places", text(notifications.getNotification(3001)))
        // Only three texts are checked; the other two notifications are checked by channel and
        // target alone.
        assertEquals("River badge for London Eye", text(notifications.getNotification(3003)))
    }
}
