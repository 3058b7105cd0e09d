package uk.co.lanbetro.core.modules.mapping

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoFragment

/**
 * Describes the trail of the extra "EXTRA_ROUTE_ID" on its trail info screen.
 */
class RouteDescriptionActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = TrailInfoFragment().apply {
        arguments = bundleOf(TrailInfoFragment.EXTRA_TRAIL_BUNDLE_ID to intent.getStringExtra("EXTRA_ROUTE_ID"))
    }
}
