package uk.co.lanbetro.core.modules.rewards

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the description of a reward (extras EXTRA_REWARD_BUNDLE_ID, EXTRA_REWARD_ID).
 */
class RewardDescriptionActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = RewardDescriptionFragment()
}
