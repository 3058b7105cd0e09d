package uk.co.lanbetro.core.modules.mapping

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the map of all places, one place or one trail, as its extras say.
 */
class OnlineMapActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = OnlineMapFragment()
}
