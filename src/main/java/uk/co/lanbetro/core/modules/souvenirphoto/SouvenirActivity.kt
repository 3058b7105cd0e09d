package uk.co.lanbetro.core.modules.souvenirphoto

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the souvenir photo (extra FRAME, or IMAGE_NAMES and DESCRIPTIONS).
 */
class SouvenirActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = SouvenirTakePhotoFragment()
}
