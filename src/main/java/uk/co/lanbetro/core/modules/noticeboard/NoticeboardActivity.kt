/*
 * Opens the noticeboard screen by hosting a new NoticeboardFragment.
 */
package uk.co.lanbetro.core.modules.noticeboard

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the noticeboard.
 */
class NoticeboardActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = NoticeboardFragment()
}
