package uk.co.lanbetro.core.audio

import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle

@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {

    @Test
    fun queuedTracksPlayOneAfterAnother() {
        TestContent.install()
        val app = RuntimeEnvironment.getApplication()
        val place = LanbeTroBundleManager.getBundle(app, "place-westminster", PageBundle.CONTAINER, null, PageBundle::class.java)!!
        val (intro, more) = place.contentItems.filter { it.type == ContentType.AUDIO }.map { AudioPlaybackRequest.forPlace(place, it) }
        for (request in listOf(intro, more)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(request.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        }
        val looper = shadowOf(Looper.getMainLooper())
        val service = Robolectric.buildService(AudioService::class.java).create().get()

        service.addToQueue(intro)
        service.addToQueue(more)
        looper.idle()
        assertEquals(AudioServiceStatus(intro, 0, 3, false, true), service.status())
        assertEquals("Westminster Bridge", more.title)

        looper.idleFor(Duration.ofMillis(3500))
        assertEquals(more, service.status().request)
        assertTrue(service.isPlaying())
        looper.idleFor(Duration.ofMillis(3500))
        assertTrue(service.isQueueEmpty())
        assertFalse(service.isPlaying())

        // A play request from a trail check-in clears the queue and plays at once.
        service.addToQueue(more)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(AudioService.PLAY_REQUEST)
            .putExtras(intro.toBundle()).putExtra(AudioService.CLEAR_QUEUE_ARG, true))
        looper.idle()
        assertEquals(intro, service.status().request)
        assertTrue(service.isPlaying())

        // A track whose file is missing is skipped, so those behind it still play.
        service.clearQueue()
        service.addToQueue(intro.copy(path = intro.path + ".missing"))
        service.addToQueue(more)
        looper.idle()
        assertEquals(more, service.status().request)
        assertTrue(service.isPlaying())
    }
}
