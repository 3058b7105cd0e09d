/*
 * Plays audio files one at a time from a queue through a single MediaPlayer: play prepares the
 * head asynchronously, the prepared listener starts it, and the completion listener drops the head
 * and calls playNext. Requests arrive as local PLAY_REQUEST broadcasts or as direct calls through
 * the binder. Play, stop, pause, resume and most seeks send AUDIO_UPDATE so listeners can pull
 * status(). The listeners and the public methods share activeRequest, ready, paused and
 * currentPath; play sets them and stop clears them.
 */
package uk.co.lanbetro.core.audio

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.util.Date
import kotlin.math.floor
import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle

/**
 * Plays queued requests one at a time. The head of the queue is the current track, and it is
 * removed when playback completes or when its file is missing.
 */
class AudioService : Service() {
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    private val queue: MutableList<AudioPlaybackRequest> = mutableListOf()
    private val binder = AudioServiceBinder()
    /**
     * True from play until stop; addToQueue starts playback only while this is false.
     */
    private var activeRequest: Boolean = false
    /**
     * Set only once preparation finishes, and guards pause, resume, seeks and time queries so they
     * act only on a prepared player.
     */
    private var ready: Boolean = false
    private var paused: Boolean = false
    private var currentPath: String? = null
    /**
     * Overwritten by every addToQueue call and consumed by the prepared listener, so it applies to
     * whichever track is prepared next.
     */
    private var pauseImmediately = false
    private var lastAudioTriggered: AudioTrigger? = null

    init {
        mediaPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )

        // The completion listener is set again on each prepare; on completion, stop resets the
        // player, the finished head is removed and the new head, if any, plays.
        mediaPlayer.setOnPreparedListener {
            ready = true
            mediaPlayer.start()
            // ready was set just above, so pause passes its guard here.
            if (pauseImmediately) {
                pause()
                pauseImmediately = false
            }

            mediaPlayer.setOnCompletionListener {
                this.stop()
                if (queue.isNotEmpty()) {
                    queue.removeAt(0)
                }
                this.playNext()
            }
        }
    }

    companion object {
        const val PLAY_REQUEST =
            "uk.co.lanbetro.core.audio.PLAY_REQUEST"
        const val CLEAR_QUEUE_ARG =
            "uk.co.lanbetro.core.audio.CLEAR_QUEUE_ARG"
        const val AUTO_PLAY = "uk.co.lanbetro.core.audio.AUTO_PLAY"
        const val AUDIO_UPDATE = "uk.co.lanbetro.core.audio.AUDIO_UPDATE"
        /**
         * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
         */
        private const val REMEMBER_LAST_TRIGGERED_AUDIO_FOR = 1000 * 60 * 5;

        fun request(place: PageBundle, contentItem: ContentItem): AudioPlaybackRequest? {
            if (contentItem.type != ContentType.AUDIO) {
                return null
            }
            // An audio item with no data entries yields no request. A name "a.mp3" gives relPath
            // "audio/a.mp3", and "a%20b.mp3" gives "audio/a b.mp3", as the importers wrote it; other
            // escapes stay as they are.
            val relPath = "audio/" + (contentItem.data.getOrNull(0)?.replace("%20", " ") ?: return null)
            val path = File(place.pathToBundleContent, relPath).absolutePath

            var imagePath: String? = null
            // Artwork is the first image item that has data; with none, imagePath stays null.
            place.contentItems.firstOrNull {
                it.type == ContentType.IMAGE && it.data.isNotEmpty()
            }?.also {
                imagePath = File(place.pathToBundleContent, "images/" + it.data[0]).absolutePath
            }

            return AudioPlaybackRequest(
                path,
                contentItem.caption?.takeIf { it.isNotBlank() } ?: place.title,
                place.bundleId,
                relPath,
                "wt://place/${place.bundleId}",
                imagePath,
            )
        }

        /**
         * Example: 125 gives floor(2.08) = 2 minutes and 5 seconds, "02:05"; 3725 gives "62:05",
         * since minutes never roll into hours.
         */
        fun formatSeconds(totalSeconds: Int): String {
            val minutes = floor(totalSeconds.toFloat() / 60.0).toInt()
            val seconds = totalSeconds % 60

            return String.format("%02d:%02d", minutes, seconds)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered for the service's whole lifetime and removed in onDestroy, before the player
        // is released.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            requestReceiver,
            IntentFilter(PLAY_REQUEST)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver)
        mediaPlayer.release()
    }

    /**
     * While a track is active, the request just waits in the queue until completion reaches it.
     */
    fun addToQueue(request: AudioPlaybackRequest, pauseImmediately: Boolean = false) {
        this.pauseImmediately = pauseImmediately
        queue.add(request)
        if (!activeRequest) {
            this.playNext()
        }
    }

    fun isQueueEmpty(): Boolean = queue.isEmpty()

    /**
     * Duplicates are matched by file path only.
     */
    fun isTrackAlreadyInQueue(request: AudioPlaybackRequest): Boolean {
        return queue.any { it.path == request.path }
    }

    /**
     * Clears before stopping because stop resets the player but leaves the queue alone.
     */
    fun clearQueue() {
        queue.clear()
        this.stop()
    }

    fun playNext() {
        // A head whose file is missing is dropped by play, which then moves on to the next one.
        queue.getOrNull(0)?.also {
            this.play(it.path)
        }
    }

    private fun play(path: String) {
        this.stop()
        if (!File(path).exists()) {
            // Removing index 0 matches the missing path because playNext always passes the head.
            queue.removeAt(0)
            playNext()
            return
        }

        activeRequest = true
        ready = false
        // stop has just reset the player, so a new data source can be set; prepareAsync returns at
        // once and the prepared listener starts playback.
        mediaPlayer.setDataSource(path)
        mediaPlayer.prepareAsync()
        currentPath = path
        paused = false

        // Sent before preparation ends, so listeners see isPlaying true while elapsed and duration
        // are still 0.
        broadcastAudioUpdate()
    }

    fun stop() {
        activeRequest = false
        ready = false
        paused = false
        currentPath = null
        mediaPlayer.stop()
        mediaPlayer.reset()

        broadcastAudioUpdate()
    }

    fun pause() {
        if (!ready) {
            return
        }

        paused = true
        mediaPlayer.pause()

        broadcastAudioUpdate()
    }

    fun resume() {
        if (!ready) {
            return
        }
        paused = false
        mediaPlayer.start()

        broadcastAudioUpdate()
    }

    fun seekTo(newPosition: Int, disableBroadcast: Boolean = false) {
        if (!ready) {
            return
        }
        // newPosition is in seconds. Example: 200 s against a 180000 ms track fails the check, so
        // no seek happens, but the update is still broadcast.
        if (newPosition * 1000 < mediaPlayer.duration) {
            mediaPlayer.seekTo(newPosition * 1000)
        }

        if (!disableBroadcast) {
            broadcastAudioUpdate()
        }
    }

    fun seekDelta(delta: Int) {
        if (!ready) {
            return
        }

        // Example: 30 s elapsed with delta -10 seeks to 20 s.
        this.seekTo(currentItemTimeElapsed() + delta)
    }

    /**
     * True from play onwards, even before preparation completes, until pause or stop.
     */
    fun isPlaying(): Boolean = currentPath != null && !paused

    fun currentItemTimeElapsed(): Int =
        if (!ready) {
            0
        } else {
            // Integer division truncates, so 2999 ms reports 2 s.
            mediaPlayer.currentPosition / 1000
        }

    fun currentItemDuration(): Int =
        if (!ready) {
            0
        } else {
            mediaPlayer.duration / 1000
        }

    fun status(): AudioServiceStatus {
        return AudioServiceStatus(
            queue.getOrNull(0),
            currentItemTimeElapsed(),
            currentItemDuration(),
            queue.isEmpty(),
            isPlaying()
        )
    }

    fun recentlyTriggeredAudio(): AudioTrigger? {
        return lastAudioTriggered?.let {
            // An expired trigger yields null but stays stored until resetRecentlyTriggeredAudio.
            if (Date().time - it.date.time > REMEMBER_LAST_TRIGGERED_AUDIO_FOR) null else it
        }
    }

    fun resetRecentlyTriggeredAudio() {
        lastAudioTriggered = null
    }

    override fun onBind(intent: Intent): IBinder? = binder

    private fun broadcastAudioUpdate() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AUDIO_UPDATE))
    }

    inner class AudioServiceBinder : Binder() {
        /**
         * Hands bound clients the service instance itself, so they call its methods directly.
         */
        val service: AudioService
            get() = this@AudioService
    }

    private val requestReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val extras = intent?.extras ?: return
            // Without extras, or when fromBundle yields null, the broadcast is ignored.
            AudioPlaybackRequest.fromBundle(extras)?.also {
                // Clearing first makes the new request the head, so it starts at once.
                if (intent?.getBooleanExtra(CLEAR_QUEUE_ARG, false) == true) {
                    clearQueue()
                }

                if (!isTrackAlreadyInQueue(it)) {
                    addToQueue(it)
                }
                // Recorded even when the track was already queued and not added again.
                lastAudioTriggered = AudioTrigger(it.bundleId)
            }
        }
    }
}
