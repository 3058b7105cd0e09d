package uk.co.lanbetro.core.modules.trails

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the trails list.
 */
class TrailsListActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = TrailsListFragment()
}
