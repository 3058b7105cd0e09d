/*
 * Opens the rewards list by hosting a new RewardsFragment.
 */
package uk.co.lanbetro.core.modules.rewards

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the rewards list.
 */
class RewardsActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = RewardsFragment()
}
