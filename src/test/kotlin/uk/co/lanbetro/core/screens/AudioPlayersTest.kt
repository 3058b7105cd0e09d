/*
 * Tests the mini player, the full-screen player and the persistent audio button against one
 * AudioService instance. setUp creates that service and registers its binder, so the screens that
 * bind it and the test's own calls share the same state. It also picks the place's first audio
 * item and gives the shadow media player a 60-second entry for that item's path. Each test then
 * either acts through a screen and checks the service, or acts on the service and checks the
 * screen.
 */
package uk.co.lanbetro.core.screens

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.audio.AudioService
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.audio.AudioFullscreenPlayerActivity
import uk.co.lanbetro.core.modules.audio.AudioMiniPlayerFragment
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.updater.nextAppScreen

@RunWith(RobolectricTestRunner::class)
class AudioPlayersTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: AudioService
    private lateinit var intro: AudioPlaybackRequest

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        TestContent.install()
        // commit() writes the flag synchronously, so it is in place before any screen starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run_done", true).commit()
        // Android binds the app's services from the manifest; Robolectric only binds those it is given.
        service = Robolectric.buildService(AudioService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), service.onBind(Intent()))
        val place = LanbeTroBundleManager.getBundle(app, "place-westminster", PageBundle.CONTAINER, null, PageBundle::class.java)!!
        // first throws if the place has no audio item, which fails setup.
        intro = AudioPlaybackRequest.forPlace(place, place.contentItems.first { it.type == ContentType.AUDIO })
        // The entry gives a 60000 ms duration and no preparation delay; the shadow player needs
        // such an entry for a path before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intro.path), ShadowMediaPlayer.MediaInfo(60000, 0))
    }

    @After
    fun tearDown() = TestContent.resetTheme()

    /**
     * setup() takes the main screen through create, start and resume, and idling then runs the
     * work those steps posted.
     */
    private fun main(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get().also { idle() }

    @Test
    fun miniPlayerPlaysThePlacesAudioAndOpensThePlayerAndThePlace() {
        val main = main()
        // The tag "audio" is what the lookup below uses to find the fragment's view.
        main.showFragment(AudioMiniPlayerFragment.newInstance(intro), "audio", null, null, false)
        idle()
        val mini = main.supportFragmentManager.findFragmentByTag("audio")!!.requireView()

        mini.findViewById<View>(R.id.btn_play_pause).performClick()
        idle()
        assertEquals(intro, service.status().request)
        assertTrue(service.isPlaying())
        assertEquals(intro.title, mini.findViewById<TextView>(R.id.txt_track_title).text.toString())
        // The remaining time is shown once the track plays.
        assertEquals(View.VISIBLE, mini.findViewById<View>(R.id.txt_time_remaining).visibility)

        mini.findViewById<View>(R.id.txt_track_title).performClick()
        assertEquals(PlaceActivity::class.java.name, nextAppScreen()!!.component!!.className)
        mini.findViewById<View>(R.id.btn_fullscreen).performClick()
        assertEquals(AudioFullscreenPlayerActivity::class.java.name, nextAppScreen()!!.component!!.className)
    }

    @Test
    fun fullScreenPlayerShowsAndControlsThePlayingTrack() {
        // The track is queued on the service directly, so the player opens on a track the service
        // already holds.
        service.addToQueue(intro)
        idle()
        val player = Robolectric.buildActivity(AudioFullscreenPlayerActivity::class.java).setup().get()
        idle()
        assertEquals(intro.title, player.findViewById<TextView>(R.id.txt_track_title).text.toString())
        // Without an image of its own the track shows its place's first image.
        assertNotNull((player.findViewById<ImageView>(R.id.img_track_image).drawable as BitmapDrawable).bitmap)

        player.findViewById<View>(R.id.btn_seek_forward).performClick()
        idle()
        // One seek forward moves elapsed from 0 to 15.
        assertEquals(15, service.status().elapsed)
        // The track is playing, so the same button pauses it.
        player.findViewById<View>(R.id.btn_play_pause).performClick()
        idle()
        assertFalse(service.isPlaying())
    }

    @Test
    fun persistentButtonShowsWhileAudioPlaysAndOpensThePlayer() {
        val main = main()
        val button = main.findViewById<View>(R.id.persistent_audio_button)
        assertEquals(View.GONE, button.visibility)

        service.addToQueue(intro)
        idle()
        // Queuing alone makes the button appear, and pausing at the end hides it again while the
        // track is still queued.
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(AudioFullscreenPlayerActivity::class.java.name, nextAppScreen()!!.component!!.className)
        service.pause()
        idle()
        assertEquals(View.GONE, button.visibility)
    }
}
