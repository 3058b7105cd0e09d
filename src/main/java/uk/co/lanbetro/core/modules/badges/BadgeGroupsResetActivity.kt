/*
 * Gives BaseFragmentActivity a new BadgeGroupsResetFragment from createFragment, so the screen
 * lives in that fragment.
 */
package uk.co.lanbetro.core.modules.badges

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the badge reset screen.
 */
class BadgeGroupsResetActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = BadgeGroupsResetFragment()
}
