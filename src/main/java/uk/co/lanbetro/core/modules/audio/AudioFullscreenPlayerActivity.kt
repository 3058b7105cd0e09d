/*
 * Gives BaseFragmentActivity a new AudioFullscreenPlayerFragment from createFragment, so the
 * player lives in that fragment.
 */
package uk.co.lanbetro.core.modules.audio

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the full-screen audio player.
 */
class AudioFullscreenPlayerActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = AudioFullscreenPlayerFragment()
}
