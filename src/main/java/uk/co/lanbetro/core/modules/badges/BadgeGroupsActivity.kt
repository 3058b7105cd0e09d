/*
 * Gives BaseFragmentActivity a new BadgeGroupsFragment from createFragment, so the grid lives in
 * that fragment.
 */
package uk.co.lanbetro.core.modules.badges

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the badge groups grid.
 */
class BadgeGroupsActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = BadgeGroupsFragment()
}
