package uk.co.lanbetro.core.modules.places

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the places list, filtered by the extras' badges.
 */
class PlacesListActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = PlacesListFragment()
}
