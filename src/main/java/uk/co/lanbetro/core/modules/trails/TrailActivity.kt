package uk.co.lanbetro.core.modules.trails

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Shows the trail of the extra "TRAIL_ID" on its trail info screen.
 */
class TrailActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = TrailInfoFragment().apply {
        arguments = bundleOf(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID to intent.getStringExtra("TRAIL_ID"))
    }
}
