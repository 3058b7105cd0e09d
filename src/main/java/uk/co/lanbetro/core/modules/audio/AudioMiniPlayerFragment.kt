/*
 * Shows a compact audio player that reads its state from the service bound through the inherited
 * audioServiceBridge. When its arguments carry a TITLE, it is pinned to one playback request
 * identified by the CONTENT_ID and BUNDLE_ID argument keys; otherwise it follows whatever the
 * service is playing. update() redraws the title, buttons and play/pause icon, while
 * updatePlaybackProgress() only refreshes the bar and remaining time. Refreshes come from the
 * bridge starting, from AUDIO_UPDATE local broadcasts while resumed, and from a 250 ms handler
 * loop that runs between onResume and onPause.
 */
package uk.co.lanbetro.core.modules.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.audio.AudioService
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class AudioMiniPlayerFragment : BaseFragment() {

    companion object {
        const val ARG_BORDER = "border"
        const val ARG_DISABLE_LINK_TITLE = "link-title"

        /**
         * The flags are written into the same bundle as the request's fields, so later code reads
         * request keys such as TITLE and CONTENT_ID straight from arguments. A null request gives
         * an empty bundle, which leaves the fragment in follow mode.
         */
        fun newInstance(
            request: AudioPlaybackRequest?,
            border: Boolean = false,
            disableLinkTitle: Boolean = false
        ): AudioMiniPlayerFragment {
            val fragment = AudioMiniPlayerFragment()
            val bundle: Bundle = request?.toBundle() ?: Bundle()
            bundle.putBoolean(ARG_BORDER, border)
            bundle.putBoolean(ARG_DISABLE_LINK_TITLE, disableLinkTitle)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment, so
     * the progress loop runs there.
     */
    private val handler = Handler()
    private lateinit var playPauseButton: ImageButton
    private lateinit var fullscreenButton: ImageButton
    private lateinit var progressView: AudioProgressView
    private lateinit var timeRemaining: TextView
    private lateinit var trackTitle: TextView

    /**
     * This is checked before each post and again inside the runnable, so a tick still queued when
     * onPause runs does nothing.
     */
    private var monitoringPlayback: Boolean = false

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }

        // Views are bound in this order, and a missing one ends setup before the listeners,
        // tinting and argument handling below.
        playPauseButton = contentView.findViewById(R.id.btn_play_pause) ?: return
        fullscreenButton = contentView.findViewById(R.id.btn_fullscreen) ?: return
        trackTitle = contentView.findViewById(R.id.txt_track_title) ?: return
        timeRemaining = contentView.findViewById(R.id.txt_time_remaining) ?: return
        progressView = contentView.findViewById(R.id.view_progress) ?: return

        playPauseButton.setOnClickListener { playPauseTapped() }
        fullscreenButton.setOnClickListener { fullScreenTapped() }

        val theme = Theme.getInstance()
        // The module-specific tint wins when the theme defines it; otherwise the general primary
        // button colour is used for both buttons.
        val color = when {
            theme.has("modules.nxaudioplayer.menu_button_tint") -> "modules.nxaudioplayer.menu_button_tint"
            else -> "general.ui_button_primary_normal_color"
        }

        val buttons = listOf(playPauseButton, fullscreenButton)
        for (b in buttons) {
            theme.applyTintToImageButton(color, b)
        }

        var shouldSetTitleClick = true
        val arguments = arguments
        if (arguments != null) {
            if (arguments.getBoolean(ARG_BORDER)) {
                contentView.setBackgroundResource(R.drawable.audio_miniplayer_background)
                contentView.clipToOutline = true
            }

            // The title becomes a link unless this flag is present and true.
            if (arguments[ARG_DISABLE_LINK_TITLE] != null && arguments.getBoolean(ARG_DISABLE_LINK_TITLE)) {
                shouldSetTitleClick = false
            }
        }

        if (shouldSetTitleClick) {
            trackTitle.setOnClickListener { trackTitleTapped() }
        }
    }

    private fun trackTitleTapped() {
        // Any missing step (unbound service, detached activity, nothing loaded, no link) makes the
        // tap do nothing. The link comes from the service's current request, not from the pinned
        // one.
        val status = audioServiceBridge.boundService?.status() ?: return
        val context = activity ?: return
        val request = status.request ?: return
        val linkUrl = request.linkUrl ?: return

        handleUrl(context, true, linkUrl, null, null)
    }

    override fun onAudioServiceBridgeStart() {
        super.onAudioServiceBridgeStart()
        update()
    }

    override fun shouldShowAutoPlayedAudio(bundleId: String): Boolean {
        return false
    }

    private fun update() {
        val service = audioServiceBridge.boundService ?: return
        val status = service.status() ?: return

        val isSpecificRequestActive = isSpecificRequestActive(status)
        // A non-null TITLE argument selects pinned mode for the rest of this method.
        val titleToShow: String? = this.arguments?.getString("uk.co.lanbetro.core.audio.TITLE")
        val imageResource: Int

        if (titleToShow != null) {
            // We should fix the fragment to this title and playback request
            trackTitle.text = titleToShow

            // Make sure UI for the given title/request is being shown
            playPauseButton.isEnabled = true
            // Fullscreen is only offered while the service holds the pinned request, because the
            // fullscreen player shows the service's current track.
            fullscreenButton.visibility = if (isSpecificRequestActive) View.VISIBLE else View.GONE
            fullscreenButton.isEnabled = true

            // If this is the specific request we can show progress
            if (isSpecificRequestActive) {
                updatePlaybackProgress()
            }

            // And only show the remaining time for the specific request
            timeRemaining.visibility = when (isSpecificRequestActive) {
                true -> View.VISIBLE
                false -> View.GONE
            }

            // Set the correct image for playing/paused for the request
            imageResource = when (status.playing && isSpecificRequestActive) {
                true -> R.drawable.audioplayer_pause
                false -> R.drawable.audioplayer_play
            }
        } else {
            // No specific request, don't limit UI to single request
            val request = status.request
            trackTitle.text = request?.title ?: "No audio selected"

            // Enable/disable UI based on if queue has items
            val buttons = listOf(playPauseButton, fullscreenButton)
            for (b in buttons) {
                // In follow mode both buttons are disabled while the service queue is empty.
                b.isEnabled = !status.queueEmpty
            }

            updatePlaybackProgress()

            // Set the correct image for playing/paused
            imageResource = when (status.playing) {
                true -> R.drawable.audioplayer_pause
                false -> R.drawable.audioplayer_play
            }
        }

        playPauseButton.setImageResource(imageResource)
    }

    private fun updatePlaybackProgress() {
        val service = audioServiceBridge.boundService ?: return
        val status = service.status()

        // Progress is hidden when nothing is queued, or when a content id is pinned and the
        // service is on other content. The timer loop calls this in both modes, so this check
        // stops a pinned view from showing another track's progress.
        val hideProgress = (
                status.queueEmpty ||
                        (arguments?.getString("uk.co.lanbetro.core.audio.CONTENT_ID") != null && !isSpecificRequestActive(status))
                )

        if (hideProgress) {
            // Show no progress for undefined content
            progressView.setPercentComplete(0f)
            timeRemaining.visibility = View.GONE
        } else {
            // Update progress bar to show time for current content
            progressView.setPercentComplete(status.elapsed.toFloat() / status.duration)
            timeRemaining.visibility = View.VISIBLE
            timeRemaining.text = "-${AudioService.formatSeconds(status.duration - status.elapsed)}"
        }
    }

    /**
     * Each AUDIO_UPDATE broadcast triggers a full redraw. The receiver is registered only between
     * onResume and onPause.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            update()
        }
    }

    /**
     * Runs only the progress refresh, then re-posts itself. Icons and titles change only through
     * update().
     */
    private val handlerCallback = Runnable {
        if (monitoringPlayback) {
            updatePlaybackProgress()
            scheduleNextUpdate()
        }
    }

    override fun getContentLayout(): Int {
        return R.layout.fragment_audio_miniplayer
    }

    private fun playPauseTapped() {
        val service = audioServiceBridge.boundService ?: return
        val status = service.status()

        // A request decoded from the arguments means pinned mode; null means the button simply
        // toggles whatever the service holds.
        val request = AudioPlaybackRequest.fromBundle(arguments)
        if (request != null) {
            if (isSpecificRequestActive(status)) {
                if (status.playing) {
                    service.pause()
                } else {
                    service.resume()
                }
            } else {
                // The queue is cleared first so that the pinned request becomes its only entry.
                service.clearQueue()
                service.addToQueue(request)
            }
        } else {
            if (status.playing) {
                service.pause()
            } else {
                service.resume()
            }
        }
    }

    private fun fullScreenTapped() {
        val context = context ?: return
        val intent = Intent(context, AudioFullscreenPlayerActivity::class.java)
        startActivity(intent)
    }

    private fun isSpecificRequestActive(status: AudioServiceStatus): Boolean {
        // Compares bundle and content ids. Two nulls are equal, so a fragment without a content id
        // counts as active when the current request also has none.
        return (status.request?.contentId == this.arguments?.getString("uk.co.lanbetro.core.audio.CONTENT_ID")
                && status.request?.bundleId == this.arguments?.getString("uk.co.lanbetro.core.audio.BUNDLE_ID"))
    }

    /**
     * The receiver is registered before update() so that changes during the pause are redrawn at
     * once and later broadcasts are not missed. The timer loop starts last.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            LocalBroadcastManager.getInstance(it)
                    .registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
        }
        update()
        startMonitoringPlayback()
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
        }
        // Clearing the flag and removing the callback stops the loop, whether or not a tick is
        // already pending.
        stopMonitoringChanges()
    }

    private fun startMonitoringPlayback() {
        monitoringPlayback = true
        scheduleNextUpdate()
    }

    private fun stopMonitoringChanges() {
        monitoringPlayback = false
        handler.removeCallbacks(handlerCallback)
    }

    /**
     * A 250 ms delay gives about four progress refreshes per second.
     */
    private fun scheduleNextUpdate() {
        if (monitoringPlayback) {
            handler.postDelayed(handlerCallback, 250)
        }
    }
}
