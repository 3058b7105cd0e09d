/*
 * Drives a floating button that opens the fullscreen audio player and is visible only while the
 * audio service reports playback. Whether it is active is decided once, at construction, from a
 * theme flag and the disable argument. When inactive, the button is hidden and the lifecycle and
 * bridge methods do nothing. The host supplies the bridge and forwards onResume and onPause, and
 * AUDIO_UPDATE broadcasts then re-check the status. buttonShown records whether playback wants the
 * button, separately from disableTemporarily.
 */
package uk.co.lanbetro.core.modules.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.floatingactionbutton.FloatingActionButton

import uk.co.lanbetro.core.audio.AudioServiceBridge
import uk.co.lanbetro.core.theme.Theme

class PersistentAudioButton constructor(
        private val button: FloatingActionButton?, disable: Boolean = false
) {

    private val theme = Theme.getInstance()
    private var audioServiceBridge: AudioServiceBridge? = null
    private var enabled = false
    private var buttonShown = false

    /**
     * The setter changes visibility only when playback wants the button, so setting it while
     * nothing plays has no visible effect until showButton runs.
     */
    var disableTemporarily = false
        set(value) {
            field = value

            if (field && buttonShown) {
                button?.visibility = View.GONE
            } else if (!field && buttonShown) {
                button?.visibility = View.VISIBLE
            }
        }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateButton()
        }
    }

    /**
     * hideButton runs even when the feature is off, so a disabled button starts GONE and nothing
     * later shows it.
     */
    init {
        if (button != null) {
            if (theme.getBoolean("modules.nxaudioplayer.persistent_button") && !disable) {
                enabled = true

                button.backgroundTintList = theme.generateColorStateList(
                        "colors.primary", "colors.primary_highlighted"
                )
                button.rippleColor = theme.getColor(
                        "colors.primary_highlighted"
                )
                button.imageTintList = theme.generateColorStateList(
                        "colors.background", "colors.background"
                )
                button.setOnClickListener { _ -> showAudioPlayer() }
            }

            hideButton()
        }
    }

    fun onResume(context: Context) {
        if (enabled) {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(receiver, IntentFilter("uk.co.lanbetro.core.audio.AUDIO_UPDATE"))
            updateButton()
        }
    }

    fun onPause(context: Context) {
        if (enabled) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }
    }

    /**
     * The bridge is stored only when enabled, so updateButton on a disabled instance finds no
     * status and leaves the button alone.
     */
    fun setAudioServiceBridge(audioServiceBridge: AudioServiceBridge) {
        if (enabled) {
            this.audioServiceBridge = audioServiceBridge
            updateButton()
        }
    }

    /**
     * buttonShown is set even while suppressed, so clearing disableTemporarily later reveals the
     * button.
     */
    private fun showButton() {
        if (!disableTemporarily) {
            button?.visibility = View.VISIBLE
        }
        buttonShown = true
    }

    private fun hideButton() {
        button?.visibility = View.GONE
        buttonShown = false
    }

    /**
     * A null status (no bridge, no bound service, or none reported) leaves visibility unchanged.
     */
    fun updateButton() {
        val status = audioServiceBridge?.boundService?.status()
        if (status != null) {
            if (status.playing) {
                showButton()
            } else {
                hideButton()
            }
        }
    }

    private fun showAudioPlayer() {
        // The button's own context starts the activity, so no context has to be passed in.
        button?.let {
            val intent = Intent(it.context, AudioFullscreenPlayerActivity::class.java)
            it.context.startActivity(intent)
        }
    }
}
