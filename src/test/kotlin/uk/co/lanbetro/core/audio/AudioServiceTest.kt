/*
 * Drives AudioService directly on Robolectric's paused main looper, with ShadowMediaPlayer given a
 * 3000 ms length for each track so playback ends when looper time is advanced. Nothing queued
 * starts until idle() or idleFor() runs, so the order of queue calls and idling decides what
 * status() reports. The first test covers queue order, a broadcast play request that clears the
 * queue, and skipping a track that cannot be loaded. The second covers a percent-encoded file name
 * and the page-side AudioPageHandler, which reaches the service through AudioServiceBridge.
 */
package uk.co.lanbetro.core.audio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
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
        // Destructuring takes the two audio items of place-westminster in content order; its first
        // item is an image and is filtered out.
        val (intro, more) = place.contentItems.filter { it.type == ContentType.AUDIO }.map { AudioPlaybackRequest.forPlace(place, it) }
        for (request in listOf(intro, more)) {
            // Each path gets media info of 3000 ms so the shadow player can prepare it and finish
            // it after three seconds of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(request.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        }
        val looper = shadowOf(Looper.getMainLooper())
        val service = Robolectric.buildService(AudioService::class.java).create().get()

        service.addToQueue(intro)
        service.addToQueue(more)
        looper.idle()
        // The 3000 ms length shows as 3, so the status reports length in whole seconds; the
        // position is still 0 because no looper time has passed.
        assertEquals(AudioServiceStatus(intro, 0, 3, false, true), service.status())
        assertEquals("Westminster Bridge", more.title)

        // 3500 ms passes the end of the first 3000 ms track, so the service has moved on to the
        // queued second one.
        looper.idleFor(Duration.ofMillis(3500))
        assertEquals(more, service.status().request)
        assertTrue(service.isPlaying())
        looper.idleFor(Duration.ofMillis(3500))
        assertTrue(service.isQueueEmpty())
        assertFalse(service.isPlaying())

        // A play request from a trail check-in clears the queue and plays at once.
        service.addToQueue(more)
        // The service listens through LocalBroadcastManager, so this request is only handled at
        // the next idle(). CLEAR_QUEUE_ARG drops the queued `more` before intro plays.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(AudioService.PLAY_REQUEST)
            .putExtras(intro.toBundle()).putExtra(AudioService.CLEAR_QUEUE_ARG, true))
        looper.idle()
        assertEquals(intro, service.status().request)
        assertTrue(service.isPlaying())

        // A track whose file is missing is skipped, so those behind it still play.
        service.clearQueue()
        // No media info is registered for this path, so this entry cannot be played; the test
        // expects the service to go on to `more`.
        service.addToQueue(intro.copy(path = intro.path + ".missing"))
        service.addToQueue(more)
        looper.idle()
        assertEquals(more, service.status().request)
        assertTrue(service.isPlaying())
    }

    @Test
    fun encodedNamePlaysAndTogglesFromThePage() {
        val root = TestContent.install()
        val app = RuntimeEnvironment.getApplication()
        // The name is stored as it came in its URL; the file has a real space.
        val dir = File(root, "PageBundles/place-westminster/en")
        // Metadata names the file in its URL-encoded form while the file on disk has a real space,
        // so the service must decode the name to find it.
        File(dir, "metadata.json").let { it.writeText(it.readText().replace("more.mp3", "my%20walk.mp3")) }
        File(dir, "contents/audio/more.mp3").renameTo(File(dir, "contents/audio/my walk.mp3"))
        // Cleared so the edited metadata is read instead of the cached bundle.
        LanbeTroBundleManager.clearCache()
        val place = LanbeTroBundleManager.getBundle(app, "place-westminster", PageBundle.CONTAINER, null, PageBundle::class.java)!!
        // The last content item is the audio whose file was renamed.
        val walk = AudioPlaybackRequest.forPlace(place, place.contentItems.last())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(walk.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        service.addToQueue(walk)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(walk, service.status().request)

        // The page's play button pauses the same track rather than restarting it.
        val webView = WebView(app)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(webView)
        // boundService is set by hand because nothing binds the service in this test.
        val handler = AudioPageHandler(webView, AudioServiceBridge().apply { boundService = service })
        // The URL holds the bundle id and the still-encoded content id; since that track is the
        // current one, handle pauses it and the status keeps the same request.
        assertTrue(handler.handle("wt-audioplayer://toggleplayback/place-westminster/audio/my%20walk.mp3", null))
        assertFalse(service.isPlaying())
        assertEquals(walk, service.status().request)

        // An apostrophe in the name cannot end the script's string.
        handler.updateWebView(AudioServiceStatus(walk.copy(contentId = "audio/it's here.mp3"), 0, 3, false, true))
        // The expected call shows both characters percent-encoded (%27, %20). The status's fields
        // appear in another order: its last flag comes first, then the length 3, then the position
        // 0.
        assertEquals("updateAudioPlayers(true, 'place-westminster', 'audio/it%27s%20here.mp3', 3, 0)",
            shadowOf(webView).lastEvaluatedJavascript)
    }
}
