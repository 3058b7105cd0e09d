/*
 * Connects a WebView page to a bound audio service in both directions. Page links with the
 * wt-audioplayer scheme either toggle playback of an audio item from a page bundle or open the
 * fullscreen player. Playback state goes back to the page as an updateAudioPlayers(...) JavaScript
 * call. While monitoring is on, that state is pushed every 250 ms from a Handler loop and also on
 * each local AUDIO_UPDATE broadcast. startMonitoringChanges and stopMonitoringChanges must be
 * paired so that the receiver is unregistered and pending callbacks are removed.
 */
package uk.co.lanbetro.core.audio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.webkit.WebView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.net.URI

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.audio.AudioFullscreenPlayerActivity
import uk.co.lanbetro.core.theme.Theme

class AudioPageHandler(
    private val webView: WebView,
    private val audioServiceBridge: AudioServiceBridge
) {
    /**
     * Handler() binds to the looper of the thread that builds this object, so updates run on that
     * thread, and that thread needs a looper.
     */
    private val handler = Handler()
    private var monitoringChanges = false

    /**
     * The callback posts itself again after each update, which forms the polling loop; the flag
     * check ends the loop even if a post slipped in before stop.
     */
    private val handlerCallback = Runnable {
        if (monitoringChanges) {
            updateWebView()
            scheduleNextUpdate()
        }
    }

    fun startMonitoringChanges() {
        // Without this guard a second start would register the receiver twice and run two polling
        // loops at once.
        if (!monitoringChanges) {
            monitoringChanges = true
            webView.let {
                LocalBroadcastManager.getInstance(it.context)
                    .registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
            }
            scheduleNextUpdate()
        }
    }

    fun stopMonitoringChanges() {
        if (monitoringChanges) {
            monitoringChanges = false
            // Removing the pending callback stops the loop at once instead of one tick later.
            handler.removeCallbacks(handlerCallback)
            webView.let {
                LocalBroadcastManager.getInstance(it.context).unregisterReceiver(receiver)
            }
        }
    }

    private fun scheduleNextUpdate() {
        if (monitoringChanges) {
            handler.postDelayed(handlerCallback, 250)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateWebView()
        }
    }

    fun handle(urlString: String, activity: Activity?): Boolean {
        val url = URI.create(urlString)

        if (url.scheme == "wt-audioplayer") {
            val host = url.host ?: return false
            val path: String = url.path
            val parts = path.trim('/').split("/")

            return when (host) {
                "toggleplayback" -> {
                    // At least a bundle id and one file segment are needed.
                    if (parts.size > 1) {
                        handleTogglePlayback(parts[0], parts.drop(1).joinToString("/"))
                    } else {
                        false
                    }
                }
                "fullscreen" -> {
                    handleShowFullScreen(activity)
                }
                else -> false
            }
        }
        return false
    }

    /**
     * A caller can pass a status it already holds; otherwise the status is read from the service,
     * and nothing happens if there is no service or no status.
     */
    fun updateWebView(status: AudioServiceStatus? = null) {
        val actualStatus = status ?: (audioServiceBridge.boundService?.status() ?: return)

        if (Theme.getInstance().getBoolean("modules.page.nxaudioplayer")) {
            val request = actualStatus.request
            val bundleId = request?.bundleId?.let { "'$it'" } ?: "null"
            // Encoding runs before quoting, e.g. audio/my track.mp3 becomes 'audio/my%20track.mp3'.
            // Apostrophes are encoded too, so none can end the JS string literal.
            val encodedContentId = request?.contentId?.let { "'${encodeFilename(it)}'" } ?: "null"
            val playing = if (actualStatus.playing) "true" else "false"

            // Numbers are inserted through their string form, e.g. updateAudioPlayers(true,
            // 'page12', 'audio/a.mp3', 180, 42).
            val jsString = "updateAudioPlayers($playing, $bundleId, $encodedContentId, ${actualStatus.duration}, ${actualStatus.elapsed})"
            // Skipped while the view is detached from its window.
            if (webView.isAttachedToWindow) {
                webView.evaluateJavascript(jsString, null)
            }
        }
    }

    /**
     * Opens the fullscreen player only when something is queued and the activity is still live.
     */
    private fun handleShowFullScreen(activity: Activity?): Boolean {
        val boundService = audioServiceBridge.boundService ?: return false
        val status = boundService.status() ?: return false
        status.request ?: return false

        if (activity != null && !activity.isFinishing) {
            val intent = Intent(activity, AudioFullscreenPlayerActivity::class.java)
            activity.startActivity(intent)
            return true
        }
        return false
    }

    // Percent-encodes everything after the first '/'
    private fun encodeFilename(filename: String): String {
        // "audio/a b/c.mp3" becomes "audio/a%20b%2Fc.mp3": only the first slash is kept literal.
        // Uri.encode leaves apostrophes as they are, so they are encoded here as %27.
        val index = filename.indexOf("/")
        return if (index != -1) {
            val prefix = filename.substring(0, index)
            val sub = filename.substring(index + 1)
            val encoded = Uri.encode(sub).replace("'", "%27")
            "$prefix/$encoded"
        } else {
            filename
        }
    }

    /**
     * Matches the URL's file to an AUDIO item of the page bundle. If that file is the current
     * request, playback toggles; otherwise the queue is replaced with that file.
     */
    private fun handleTogglePlayback(bundleId: String, filename: String): Boolean {
        val page = LanbeTroBundleManager.getBundle(
            webView.context,
            bundleId,
            "PageBundles",
            null,
            PageBundle::class.java
        ) ?: return false

        // The path of the URL is already decoded, so the stored name is matched as the importers
        // wrote its file, with an escaped space (%20) as a real space.
        val contentItem = page.contentItems.filter {
            it.type == ContentType.AUDIO &&
            it.data.isNotEmpty() &&
            "audio/${it.data[0].replace("%20", " ")}" == filename
        }.firstOrNull() ?: return false

        val path = File(page.pathToBundleContent, filename).absolutePath
        val boundService = audioServiceBridge.boundService ?: return false
        val status = boundService.status() ?: return false

        val existingRequest = status.request
        // A request for the same bundle and file pauses or resumes playback instead of restarting
        // it.
        if (existingRequest != null && 
            existingRequest.bundleId == bundleId && 
            existingRequest.contentId == filename) {
            
            if (status.playing) {
                audioServiceBridge.boundService?.pause()
            } else {
                audioServiceBridge.boundService?.resume()
            }
            return true
        }

        // Bundle ids that start with "place" link to a place; all others link to a page.
        val linkUrl = if (bundleId.startsWith("place")) {
            "wt://place/$bundleId"
        } else {
            "wt://page/$bundleId"
        }

        // The artwork comes from the first IMAGE item with data, or is null if there is none.
        val imagePath = page.contentItems.filter { it.type == ContentType.IMAGE && it.data.isNotEmpty() }
            .firstOrNull()?.let { page.getImagePath(it.data[0]).absolutePath }

        // A blank caption falls back to the page title. A null caption skips the page title and
        // uses the localised "AudioTrack" string, or "Audio Track" if that is missing.
        var title = contentItem.caption
        if (title != null && title.trim().isEmpty()) {
            title = page.title
        }
        if (title == null) {
            title = Localiser.stringForIdentifier("AudioTrack") ?: "Audio Track"
        }

        val newRequest = AudioPlaybackRequest(
            path = path,
            title = title,
            bundleId = bundleId,
            contentId = filename,
            linkUrl = linkUrl,
            imageUrl = imagePath
        )

        // The queue is cleared first so that the new track is the only one in it.
        audioServiceBridge.boundService?.clearQueue()
        audioServiceBridge.boundService?.addToQueue(newRequest)
        return true
    }
}
