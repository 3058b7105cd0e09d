/*
 * Opens the nature friends screen by hosting a new NatureFriendsFragment.
 */
package uk.co.lanbetro.core.modules.naturefriends

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts nature friends.
 */
class NatureFriendsActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = NatureFriendsFragment()
}
