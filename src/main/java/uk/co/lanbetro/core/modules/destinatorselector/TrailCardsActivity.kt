/*
 * Gives BaseFragmentActivity a new TrailCardsFragment from createFragment, so the cards live in
 * that fragment.
 */
package uk.co.lanbetro.core.modules.destinatorselector

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the trail cards.
 */
class TrailCardsActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = TrailCardsFragment()
}
