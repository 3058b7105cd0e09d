/*
 * Opens a WordPressCategoryFragment created without arguments; the intent extras are not handed to
 * it.
 */
package uk.co.lanbetro.core.modules.wpcategory

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts a WordPress category.
 */
class WordPressCategoryActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = WordPressCategoryFragment()
}
