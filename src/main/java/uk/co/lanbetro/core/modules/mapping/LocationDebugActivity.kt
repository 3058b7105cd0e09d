/*
 * Opens the location debug screen by hosting a new LocationDebugFragment.
 */
package uk.co.lanbetro.core.modules.mapping

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the location debug screen.
 */
class LocationDebugActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = LocationDebugFragment()
}
