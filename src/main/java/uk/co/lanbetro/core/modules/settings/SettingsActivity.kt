/*
 * Activity for the settings screen, whose content is a new SettingsFragment from createFragment.
 */
package uk.co.lanbetro.core.modules.settings

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the settings.
 */
class SettingsActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = SettingsFragment()
}
