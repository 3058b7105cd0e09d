/*
 * Gives BaseFragmentActivity a new ContentThemeSelectorFragment from createFragment, so the
 * selector lives in that fragment.
 */
package uk.co.lanbetro.core.modules.contentthemes

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the content theme selector.
 */
class ContentThemeSelectorActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = ContentThemeSelectorFragment()
}
