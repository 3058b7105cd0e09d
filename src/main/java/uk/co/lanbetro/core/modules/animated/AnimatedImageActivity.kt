package uk.co.lanbetro.core.modules.animated

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the animated image (extra IMAGE_NAME).
 */
class AnimatedImageActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = AnimatedImageFragment()
}
