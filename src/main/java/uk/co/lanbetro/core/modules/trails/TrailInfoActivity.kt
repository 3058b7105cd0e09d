package uk.co.lanbetro.core.modules.trails

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the information screen of a trail (extra EXTRA_TRAIL_BUNDLE_ID).
 */
class TrailInfoActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = TrailInfoFragment()
}
