/*
 * Shows the image from a themed sound-image entry and, when a touch lands on one of its hotspots,
 * plays one of the page's audio items through the bound audio service. setupContentLayout finds
 * the theme entry, loads the page bundle and decodes its image, then wires the touch, play/pause
 * and scrubber listeners. Progress reaches updatePlaybackProgress in two ways: a Handler runnable
 * that reposts itself every 250 ms while isUpdatingProgress is set, and local AUDIO_UPDATE
 * broadcasts. resume and pause start and stop both sources and set the activity's persistent audio
 * button flag; onResume, onPause and onHiddenChanged call them.
 */
package uk.co.lanbetro.core.modules.soundimage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.audio.AudioPlaybackRequest
import uk.co.lanbetro.core.audio.AudioServiceStatus
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

class SoundImageAudioPlayerFragment : BaseFragment(), OnSoundProgressScrubber {

    private lateinit var headerLabel: TextView
    private lateinit var soundImageView: ImageView
    private lateinit var selectedSoundLabel: TextView
    private lateinit var audioPlayerContainer: View
    private lateinit var playPauseButton: ImageButton
    private lateinit var progressScrubber: SoundProgressScrubberView
    private val theme = Theme.getInstance()
    /**
     * Assigned only once a sound image parses; the touch listener that reads it is installed after
     * that assignment.
     */
    private lateinit var soundImage: SoundImage
    private var page: PageBundle? = null
    private val progressHandler = Handler()
    /**
     * Gates the polling chain: progressUpdated reposts itself only while this is true.
     */
    private var isUpdatingProgress = false
    /**
     * Last drawable put on the play/pause button, null until the first status arrives, so the icon
     * and tint are only reapplied when the drawable changes.
     */
    private var currentPlayPauseImageResource: Int? = null

    override fun getContentLayout(): Int {
        return R.layout.activity_sound_image_audioplayer
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }

        // Any early return here leaves the lateinit views unset, which resume checks before
        // touching them.
        val soundImageName = getArgumentString(ARG_SOUND_IMAGE_NAME, null) ?: return
        // For example, a name of "farm" gives the key "modules.soundimage.farm".
        val themeKey = "modules.soundimage.$soundImageName"
        if (!theme.has(themeKey)) {
            return
        }

        headerLabel = contentView.findViewById(R.id.headerLabel)
        soundImageView = contentView.findViewById(R.id.soundImageView)
        selectedSoundLabel = contentView.findViewById(R.id.selectedSoundLabel)
        audioPlayerContainer = contentView.findViewById(R.id.lyt_progress)
        playPauseButton = contentView.findViewById(R.id.btn_play_pause)
        progressScrubber = contentView.findViewById(R.id.ctm_progress)

        val soundImageObject = theme.getData(themeKey, true)

        if (soundImageObject is JSONObject) {
            val soundImage = SoundImage.fromJSONObject(soundImageObject) ?: return
            soundImage.title?.let { title ->
                setTitle(Localiser.translate(title))
            }
            this.soundImage = soundImage
            val pageName = soundImage.page ?: return
            val pageBundle = LanbeTroBundleManager.getBundle(contentView.context, pageName, "PageBundles", "page", PageBundle::class.java) ?: return
            page = pageBundle
            // The image shown is the last image item defined in the page.
            val imageContentItem = pageBundle.contentItems.lastOrNull { it.type == ContentType.IMAGE } ?: return
            // The first data entry is a file name, matched against the bundle's image paths by
            // suffix.
            val imageFilename = imageContentItem.data.firstOrNull() ?: return

            val imagePath = pageBundle.imagePaths.firstOrNull { it.path.endsWith(imageFilename) } ?: return
            val imageBitmap = BitmapFactory.decodeFile(imagePath.path)
            soundImageView.setImageBitmap(imageBitmap)
            soundImageView.setOnTouchListener { view, event ->
                val actionMasked = event.action and MotionEvent.ACTION_MASK
                // Taps are ignored unless the image is fully opaque.
                if (soundImageView.alpha == 1.0f && (actionMasked == MotionEvent.ACTION_POINTER_DOWN || event.action == MotionEvent.ACTION_DOWN)) {
                    handleImageTap(view, event)
                }
                // Every event is consumed, so touches on the image never reach views behind it.
                return@setOnTouchListener true
            }

            headerLabel.text = imageContentItem.caption ?: ""

            theme.applyToTextView(headerLabel, "modules.soundimage.header_font", "modules.soundimage.header_color")
            theme.applyToTextView(selectedSoundLabel, "modules.soundimage.sound_label_font", "modules.soundimage.sound_label_color")

            playPauseButton.setOnClickListener {
                playPauseTapped()
            }
            theme.applyTintToImageButton("general.ui_button_primary_normal_color", playPauseButton)
            // Label and progress bar stay hidden until a status reports playback.
            audioNotPlaying()

            // Scrubber drags are passed to scrubPositionUpdate.
            progressScrubber.setListener(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // A hidden player stays paused; onHiddenChanged resumes it when it is shown.
        if (!isHidden) {
            resume()
        }
    }

    override fun onPause() {
        super.onPause()
        // Also runs when the fragment is hidden, which stops polling and clears the persistent
        // button flag.
        pause()
    }

    private fun resume() {
        // Without a sound image the views were never looked up, so there is nothing to update.
        if (!::audioPlayerContainer.isInitialized) return
        startUpdatingPlaybackProgress()
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
        }
        (activity as? MainActivity)?.let { it.mPersistentAudioButton.disableTemporarily = true }
    }

    private fun pause() {
        stopUpdatingPlaybackProgress()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
        }
        (activity as? MainActivity)?.let { it.mPersistentAudioButton.disableTemporarily = false }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            pause()
        } else {
            resume()
        }
    }

    /**
     * Ignores the intent's contents and reads the current status straight from the service.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            audioServiceBridge.boundService?.let {
                updatePlaybackProgress(it.status())
            }
        }
    }

    private fun startUpdatingPlaybackProgress() {
        isUpdatingProgress = true
        // Posts one run after 250 ms; the runnable schedules each later run itself.
        progressHandler.postDelayed(progressUpdated, 250)
    }

    private fun stopUpdatingPlaybackProgress() {
        isUpdatingProgress = false
        // Drops any run that is still pending, so nothing fires after this call.
        progressHandler.removeCallbacks(progressUpdated)
    }

    private fun updatePlaybackProgress(status: AudioServiceStatus) {
        // An empty queue ends polling and hides the player.
        if (status.queueEmpty) {
            stopUpdatingPlaybackProgress()
            audioNotPlaying()
            return
        }

        val playPauseImageResource: Int = if (status.playing) {
            // The container is shown only while playing; when playback pauses it stays visible and
            // only an empty queue hides it again.
            audioPlayerContainer.visibility = View.VISIBLE
            R.drawable.audioplayer_pause
        } else {
            R.drawable.audioplayer_play
        }

        if (currentPlayPauseImageResource == null || playPauseImageResource != currentPlayPauseImageResource) {
            currentPlayPauseImageResource = playPauseImageResource
            // A tint defined for the nxaudioplayer module wins over the general primary button
            // colour.
            val themeKey = if (theme.has("modules.nxaudioplayer.menu_button_tint")) {
                "modules.nxaudioplayer.menu_button_tint"
            } else {
                "general.ui_button_primary_normal_color"
            }

            playPauseButton.setImageResource(playPauseImageResource)
            val tint: Int = theme.getColor(themeKey)
            theme.applyTintToImageButton(tint, playPauseButton)
        }

        // Update the scrubber.
        if (status.playing) {
            // Progress is a fraction, e.g. elapsed 30 of duration 120 gives 0.25.
            progressScrubber.setProgress((status.elapsed.toFloat() / status.duration.toFloat()))
        } else {
            // Polling stops once playback pauses; playPauseTapped and playAudioForHotspot start it
            // again.
            stopUpdatingPlaybackProgress()
        }
    }

    private val progressUpdated = Runnable {
        audioServiceBridge.boundService?.let {
            val serviceStatus: AudioServiceStatus? = it.status()
            // The flag is checked again so that a run left over after polling stopped makes no UI
            // change.
            if (serviceStatus != null && isUpdatingProgress) {
                updatePlaybackProgress(serviceStatus)
            }
        }

        // Reschedules itself, so the chain runs every 250 ms until the flag is cleared, even by
        // the updatePlaybackProgress call in this same run.
        if (isUpdatingProgress) {
            startUpdatingPlaybackProgress()
        }
    }

    private fun handleImageTap(view: View, motionEvent: MotionEvent) {
        // Every pointer in the event is tested; if two land on hotspots, each request clears the
        // queue, so the last one plays.
        val positions = motionEvent.pointerCount
        for (i in 0 until positions) {
            val coords = MotionEvent.PointerCoords()
            motionEvent.getPointerCoords(i, coords)
            val coordinates = soundImage.mapTouchToImageCoordinate(soundImageView, coords.x, coords.y)
            // A null hotspot means the point fell outside every hotspot, and the touch is ignored.
            val hotspot = soundImage.hotspot(coordinates.first, coordinates.second)
            if (hotspot != null) {
                playAudioForHotspot(hotspot)
            }
        }
    }

    private fun playAudioForHotspot(hotspot: Hotspot) {
        val audioService = audioServiceBridge?.boundService ?: return
        val page = this.page ?: return
        val audioContentItems = page.contentItems.filter {
            it.type == ContentType.AUDIO
        }

        // The hotspot's sound is an index into the page's audio items in page order, e.g. "2"
        // picks the third one; text that is not a number, or an index out of range, plays nothing.
        val index = hotspot.sound.toIntOrNull()
        if (index == null || index < 0 || index > audioContentItems.size - 1) {
            return
        }

        val audioContentItem = audioContentItems[index]

        // The file has the stored name as the importers wrote it, with an escaped space (%20) as a real space.
        val playbackRequest = AudioPlaybackRequest(page.pathToBundleContent.path + "/audio/" + (audioContentItem.data.firstOrNull() ?: "").replace("%20", " "),
                                                   audioContentItem.caption ?: "",
                                                   page.bundleId,
                                                   "audio/" + audioContentItem.data[0].replace("%20", " "),
                                                   "wt://page/${page.bundleId}",
                                                   null)
        // Clearing first, then queueing and playing next, replaces whatever was playing with this
        // one sound.
        audioService.clearQueue()
        audioService.addToQueue(playbackRequest)
        audioService.playNext()
        // Polling restarts because it may have stopped when the previous sound paused or the queue
        // emptied.
        startUpdatingPlaybackProgress()

        // The caption is shown under the image, and the label is hidden when the item has none.
        audioContentItem.caption?.let { caption ->
            selectedSoundLabel.text = caption
            selectedSoundLabel.visibility = View.VISIBLE
        } ?: run {
            selectedSoundLabel.visibility = View.INVISIBLE
        }
    }

    private fun audioNotPlaying() {
        selectedSoundLabel.visibility = View.INVISIBLE
        audioPlayerContainer.visibility = View.INVISIBLE
    }

    private fun playPauseTapped() {
        // Pausing leaves polling on until the next status sees playing false and stops it;
        // resuming has to start it again.
        val playerService = audioServiceBridge?.boundService ?: return
        val status: AudioServiceStatus = playerService.status()
        if (status.playing) {
            playerService.pause()
        } else {
            playerService.resume()
            startUpdatingPlaybackProgress()
        }
    }

    override fun scrubPositionUpdate(position: Float) {
        val playerService = audioServiceBridge.boundService ?: return
        val status: AudioServiceStatus = playerService.status()
        // The scrub position is a fraction of the duration, e.g. 0.5 × 120000 seeks to 60000.
        playerService.seekTo((status.duration.toFloat() * position).toInt())
    }

    companion object {
        /**
         * Argument key read in setupContentLayout to find the theme entry.
         */
        const val ARG_SOUND_IMAGE_NAME = "SOUND_IMAGE_NAME"
    }
}
