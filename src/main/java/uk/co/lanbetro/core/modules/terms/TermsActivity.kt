package uk.co.lanbetro.core.modules.terms

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the terms.
 */
class TermsActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = TermsFragment()
}
