/*
 * Activity for the sound image player. createIntent puts the theme entry name under the fragment's
 * ARG_SOUND_IMAGE_NAME key, and createFragment supplies a new SoundImageAudioPlayerFragment.
 */
package uk.co.lanbetro.core.modules.soundimage

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the sound image player of one theme entry (extra SOUND_IMAGE_NAME).
 */
class SoundImageActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = SoundImageAudioPlayerFragment()

    companion object {
        // Use this to build the intent, so the name goes under the key the player fragment
        // defines.
        fun createIntent(context: Context, name: String): Intent =
            Intent(context, SoundImageActivity::class.java)
                .putExtra(SoundImageAudioPlayerFragment.ARG_SOUND_IMAGE_NAME, name)
    }
}
