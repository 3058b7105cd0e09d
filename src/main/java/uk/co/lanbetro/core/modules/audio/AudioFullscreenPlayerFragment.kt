package uk.co.lanbetro.core.modules.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.audio.AudioService
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class AudioFullscreenPlayerFragment : BaseFragment() {
    /**
     * The last loaded bundle, re-used across multiple broadcasts.
     */
    private var relatedBundle: PageBundle? = null

    /**
     * Actual visible widgets
     */
    private lateinit var playPauseButton: ImageButton
    private lateinit var seekBackButton: ImageButton
    private lateinit var seekForwardButton: ImageButton
    private lateinit var seekBar: SeekBar
    private lateinit var artwork: ImageView
    private lateinit var trackTitleLabel: TextView
    private lateinit var contentTitleLabel: TextView
    private lateinit var elapsedLabel: TextView
    private lateinit var remainingLabel: TextView

    /**
     * Remember what img_track_image we last showed so we can only show
     * the new content when it actually changes
     */
    private var cachedImageId: String? = null


    @LayoutRes
    override fun getContentLayout(): Int =
        R.layout.fragment_audio_fullscreen

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (null == contentView) {
            return
        }

        val t = Theme.getInstance()

        if (t.has("modules.nxaudioplayer.fullscreen_background")) {
            t.applyColorToView("modules.nxaudioplayer.fullscreen_background", contentView)
        }

        seekBackButton = contentView.findViewById(R.id.btn_seek_back)
        seekForwardButton = contentView.findViewById(R.id.btn_seek_forward)

        playPauseButton = contentView.findViewById(R.id.btn_play_pause)

        seekBar = contentView.findViewById(R.id.seekbar_time)
        artwork = contentView.findViewById(R.id.img_track_image)
        trackTitleLabel = contentView.findViewById(R.id.txt_track_title)
        contentTitleLabel = contentView.findViewById(R.id.txt_content_title)
        elapsedLabel = contentView.findViewById(R.id.txt_elapsed)
        remainingLabel = contentView.findViewById(R.id.txt_remaining)

        if (t.has("modules.nxaudioplayer.seekbar_track_tint")) {
            seekBar.progressTintList = t.generateColorStateList(
                "modules.nxaudioplayer.seekbar_track_tint",
                "modules.nxaudioplayer.seekbar_track_tint"
            )
        }

        if (t.has("modules.nxaudioplayer.seekbar_thumb_tint")) {
            seekBar.thumbTintList = t.generateColorStateList(
                "modules.nxaudioplayer.seekbar_thumb_tint",
                "modules.nxaudioplayer.seekbar_thumb_tint"
            )
        }

        seekBackButton.setOnClickListener { audioServiceBridge.boundService?.seekDelta(-15) }

        seekForwardButton.setOnClickListener { audioServiceBridge.boundService?.seekDelta(15) }

        playPauseButton.setOnClickListener {
            audioServiceBridge.boundService?.let {
                if (it.status().playing) {
                    it.pause()
                } else {
                    it.resume()
                }
            }
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags seek the audio; the progress loop's own updates are ignored
                // here.
                if (fromUser) {

                    // Seek to the matching position as the user moves the thumb
                    audioServiceBridge.boundService?.let { service ->
                        service.seekTo(
                            ((progress.toFloat() / 100) * service.status().duration).toInt(),
                            false
                        )
                    }
                }
            }

            // Audio stays paused while the thumb is dragged. The seeks in onProgressChanged still
            // move the position during the drag.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Pause the actual audio
                audioServiceBridge.boundService?.let { service ->
                    service.pause()
                }
            }

            // Playback and the progress loop restart together when the drag ends.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                audioServiceBridge.boundService?.let { service ->
                    // Restart the audio
                    service.resume()
                }

                // Put the progress back up and we're listening to the audio again
                startUpdatingPlaybackProgress()
            }

        })

        // The title is cleared so the toolbar shows nothing above the fullscreen player.
        activity?.title = ""
    }

    override fun onAudioServiceBridgeStart() {
        update()
    }

    /**
     * Update the UI with current status data.
     */
    private fun update() {
        audioServiceBridge.boundService?.let { service ->
            // Fetch the status
            service.status()?.let { status ->

                // If the queue is empty everything needs to be disabled
                for (v in arrayOf<View>(
                    playPauseButton,
                    seekBackButton,
                    seekForwardButton,
                    seekBar
                )) {
                    // With an empty queue the transport controls and seek bar are disabled.
                    v.isEnabled = !status.queueEmpty
                }

                // Update the progress label
                updatePlaybackProgress(status)
                // A re-queued last track was shown by the nested update(), so this status is stale.
                if (status.queueEmpty && !service.isQueueEmpty()) return
                // Start the progress running
                if (status.playing) {
                    playPauseButton.setImageResource(R.drawable.fullscreen_audioplayer_pause)

                    // This check keeps a second chain of 250ms posts from starting while one is
                    // already running.
                    if (!isUpdatingProgress) {
                        startUpdatingPlaybackProgress()
                    }
                } else {
                    playPauseButton.setImageResource(R.drawable.fullscreen_audioplayer_play)

                    stopUpdatingPlaybackProgress()
                }

                status.request?.let {
                    updateImage(it)
                }

                // The track description comes from the bundle it is from
                status.request?.let { request -> bundle(request.bundleId) }?.let { bundle ->
                    trackTitleLabel.text = status.request!!.title
                    // An empty-looking single space is used when the track title already matches
                    // the content title.
                    if (bundle.title == status.request!!.title) {
                        // The content track title is the same as the overall content title so no need to display it
                        contentTitleLabel.text = " "
                    } else {
                        contentTitleLabel.text = bundle.title
                    }
                    // Only a request whose bundle could be loaded is remembered for re-queuing.
                    lastRequest = status.request
                    lastDuration = status.duration
                } ?: run {
                    // No request or no bundle for it: clear the labels
                    trackTitleLabel.text = " "
                    contentTitleLabel.text = " "
                }

                updatePlaybackProgress(status)
            }
        }
    }

    private fun resetImage() {
        artwork.setImageResource(R.drawable.audio_placeholder)
    }

    /**
     * Returns null when there is no context. The last result is cached, and a failed lookup
     * overwrites the cache with null.
     */
    private fun bundle(bundleId: String): PageBundle? =

        context?.let { context ->
            // Just return the current bundle if it matches
            relatedBundle?.takeIf { it.bundleId == bundleId }

                // Otherwise load it as a place, then as a page, and remember it
                ?: (LanbeTroBundleManager.getBundle(
                    context,
                    bundleId,
                    "PageBundles",
                    "place",
                    PageBundle::class.java
                )
                    ?: LanbeTroBundleManager.getBundle(
                        context,
                        bundleId,
                        "PageBundles",
                        "page",
                        PageBundle::class.java
                    )).also { relatedBundle = it }
        }

    private fun updateImage(request: AudioPlaybackRequest) {
        // The key covers both the bundle and the content, so a new track in the same bundle still
        // reloads the image.
        val imageId = request.bundleId + "_" + request.contentId
        if (imageId == cachedImageId) {
            // Image hasn't changed
            return
        }

        // The key is stored before decoding, so a failed load is not retried until the key
        // changes.
        cachedImageId = imageId

        // Use the request's image, or else the first image of its bundle
        var imageName: String = bundle(request.bundleId)?.let { bundle ->
            request.imageUrl ?: bundle.contentItems?.firstOrNull {
                it.type === ContentType.IMAGE
            }?.data?.firstOrNull()?.let { bundle.getImagePath(it).absolutePath }
        } ?: kotlin.run {
            // Reset image
            resetImage()
            return
        }


        // decodeFile returns null if the file cannot be decoded, which leaves the artwork empty
        // rather than showing the placeholder.
        val bitmap = BitmapFactory.decodeFile(imageName)

        artwork.setImageBitmap(bitmap)
    }

    private val progressHandler: Handler = Handler()

    private var isUpdatingProgress = false

    /**
     * Update the UI with a new progress value.
     *
     * If overridePercent is given it is used instead of the position in the audio
     */
    private fun updatePlaybackProgress(
        status: AudioServiceStatus,
        overridePercent: Float? = null
    ) {
        val percent: Float
        // When the queue has run out, the last played request is put back so the player always has
        // something to show.
        if (status.queueEmpty) {
            percent = 0f
            elapsedLabel.text = " "
            remainingLabel.text = " "

            // Re-queue last played track
            audioServiceBridge.boundService?.let { service ->
                if (service.isQueueEmpty()) {
                    lastRequest?.let { request ->
                        cachedImageId = null
                        // Cleared before re-queuing, so the nested update() cannot queue the same
                        // request a second time if the queue still reads empty.
                        lastRequest = null
                        service.addToQueue(request, true)
                        update()
                    }
                }
            }
        } else {
            if (null == overridePercent) {
                // Fraction of the track played, from 0 to 1; for example elapsed 30 of duration
                // 120 gives 0.25, shown as 25 on the seek bar.
                percent = status.elapsed.toFloat() / status.duration
                elapsedLabel.text = AudioService.formatSeconds(status.elapsed)
                remainingLabel.text =
                    "-" + AudioService.formatSeconds(status.duration - status.elapsed)
            } else {
                percent = overridePercent
                val jumpTo = (status.duration * percent).toInt()
                elapsedLabel.text = AudioService.formatSeconds(jumpTo)
                remainingLabel.text =
                    "-" + AudioService.formatSeconds(status.duration - jumpTo)
            }
        }
        // The bar works on a 0 to 100 scale, which matches the division by 100 in
        // onProgressChanged. Setting it here reports fromUser as false, so it never triggers a
        // seek.
        seekBar.progress = (percent * 100).toInt()
    }

    /**
     * The playback progress is managed on a 250ms loop
     * and we create the runnable once
     */
    private val progressUpdated: Runnable = Runnable {
        // Update the labels etc
        audioServiceBridge.boundService?.status()?.let { status ->
            if (isUpdatingProgress) {
                updatePlaybackProgress(status)
            }
        }

        // The runnable reposts itself only while the flag is set, which gives the 250ms loop.
        if (isUpdatingProgress) {
            startUpdatingPlaybackProgress()
        }
    }

    private fun startUpdatingPlaybackProgress() {
        // The flag is set before posting so that the runnable reposts itself when it runs.
        isUpdatingProgress = true
        progressHandler.postDelayed(progressUpdated, 250)
    }

    private fun stopUpdatingPlaybackProgress() {
        isUpdatingProgress = false
        // Clearing the flag stops a run already in progress from reposting, and removeCallbacks
        // drops any post still pending.
        progressHandler.removeCallbacks(progressUpdated)
    }

    /**
     * Keep the last request we processed so we can put it back in the queue if all the
     * items get finished.
     */
    private var lastRequest: AudioPlaybackRequest? = null

    /**
     * Duration of the last request we processed
     */
    private var lastDuration: Int? = null

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update()
        }
    }

    /**
     * The receiver is registered only while the fragment is resumed. It is paired with the
     * unregister in onPause so it is never left registered twice.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
        }
    }

    override fun onPause() {
        super.onPause()

        // Turn off any progress updating
        stopUpdatingPlaybackProgress()

        // The progress loop is stopped first so no runnable updates views while paused.
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
    }
}
