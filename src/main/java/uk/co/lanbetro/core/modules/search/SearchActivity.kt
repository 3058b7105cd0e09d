/*
 * Activity for the search screen, whose content is a new SearchFragment from createFragment.
 */
package uk.co.lanbetro.core.modules.search

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the search screen.
 */
class SearchActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = SearchFragment()
}
