package uk.co.lanbetro.core.modules.staticimagefader

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the fader of two images (extras BUNDLE_ID, IMAGE1_PATH, IMAGE2_PATH).
 */
class StaticImageFaderActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = StaticImageFaderFragment()
}
