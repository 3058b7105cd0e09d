/*
 * Opens the sound image screen by its id and taps a themed image whose rectangular hotspots each
 * name a sound index. The test checks the label shown and the audio request the bound audio
 * service received. It also counts the local-broadcast receivers for the audio update action, read
 * by reflection from LocalBroadcastManager's private mActions map. The count must be the same
 * after the fragment is hidden, paused, resumed and shown again. tearDown resets the theme after
 * every test, because setTheme changes content that all tests share.
 */
package uk.co.lanbetro.core.screens

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.soundimage.SoundImageActivity
import uk.co.lanbetro.core.modules.soundimage.SoundImageAudioPlayerFragment
import uk.co.lanbetro.core.updater.startScreen

@RunWith(RobolectricTestRunner::class)
class SoundImageTest {

    @After
    fun tearDown() = TestContent.resetTheme()

    @Test
    fun hotspotTapPlaysItsSound() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        // The garden image (100 x 80) has the birdsong on its left half and the bell on its right.
        TestContent.setTheme("modules.soundimage.garden" to JSONObject("""{"title": "Garden sounds", "page": "page-garden",
            "hotspots": [{"x": 0, "y": 0, "width": 50, "height": 80, "sound": "0"}, {"x": 50, "y": 0, "width": 50, "height": 80, "sound": "1"}]}"""))
        // The page bundle gives the absolute folder of the garden's files, so the expected request
        // path can be built from it.
        val page = LanbeTroBundleManager.getBundle(app, "page-garden", "PageBundles", "page", PageBundle::class.java)!!
        val bell = page.pathToBundleContent.path + "/audio/bell.mp3"
        // Gives the shadow media player information for the bell file: a duration of 3000 ms and
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell), ShadowMediaPlayer.MediaInfo(3000, 0))

        // Opened from a place's additional content, as its launcher opens it.
        val screen = startScreen(SoundImageActivity.createIntent(app, "garden")).also { idle() }
        assertEquals("The walled garden", screen.findViewById<TextView>(R.id.headerLabel).text.toString())
        val image = screen.findViewById<ImageView>(R.id.soundImageView)
        val label = screen.findViewById<TextView>(R.id.selectedSoundLabel)
        assertEquals(View.INVISIBLE, label.visibility)

        // A tap at (75, 40) of the image, wherever the view shows it.
        val point = floatArrayOf(75f, 40f).also { image.imageMatrix.mapPoints(it) }
        val now = SystemClock.uptimeMillis()
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0] + image.paddingLeft, point[1] + image.paddingTop, 0))
        idle()

        assertEquals("Chapel bell", label.text.toString())
        assertEquals(View.VISIBLE, label.visibility)
        val fragment = screen.let { it as androidx.fragment.app.FragmentActivity }.supportFragmentManager
            .fragments.filterIsInstance<SoundImageAudioPlayerFragment>().single()
        // boundService must already be bound after idling; !! fails the test otherwise.
        val playing = fragment.audioServiceBridge.boundService!!.status()
        assertEquals(bell, playing.request!!.path)
        // The link URL is the page named by the theme entry's "page" key.
        assertEquals("wt://page/page-garden", playing.request!!.linkUrl)

        // Paused and resumed while hidden, the player is registered only once when shown again.
        val actions = LocalBroadcastManager::class.java.getDeclaredField("mActions").apply { isAccessible = true }
            .get(LocalBroadcastManager.getInstance(app)) as Map<*, *>
        // Recomputed on every call; 0 when no receiver is registered for the action.
        val receivers = { (actions["uk.co.lanbetro.core.audio.AUDIO_UPDATE"] as List<*>?)?.size ?: 0 }
        val shown = receivers()
        val fragments = fragment.parentFragmentManager
        // Hidden, then paused and resumed, then shown: registering again on the way back would
        // raise the count.
        fragments.beginTransaction().hide(fragment).commitNow()
        fragment.onPause()
        fragment.onResume()
        fragments.beginTransaction().show(fragment).commitNow()
        assertEquals(shown, receivers())
    }

    @Test
    fun unknownSoundImageOpensEmptyAndIgnoresPlayback() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        val screen = startScreen(SoundImageActivity.createIntent(app, "nowhere")).also { idle() }
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
        // Runs the looper's tasks, including those delayed by up to one second, so a reaction to
        // the broadcast would have happened by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(screen.findViewById<ImageView>(R.id.soundImageView).drawable)
    }
}
