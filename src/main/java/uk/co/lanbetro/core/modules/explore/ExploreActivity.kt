package uk.co.lanbetro.core.modules.explore

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts explore for the trails and places of its extras.
 */
class ExploreActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = ExploreFragment()
}
