package uk.co.lanbetro.core.modules.badges

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.places.PlacesListFragment

/**
 * Shows the badges of one group (extra "BADGE_ID"): the places that carry it.
 */
class BadgesActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = PlacesListFragment().apply {
        arguments = bundleOf(PlacesListFragment.EXTRA_BADGES to arrayListOf(intent.getStringExtra("BADGE_ID")))
    }
}
