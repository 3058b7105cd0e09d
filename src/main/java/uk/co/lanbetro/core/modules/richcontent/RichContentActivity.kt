/*
 * Opens a page by hosting a RichContentFragment, which loads the bundle named by EXTRA_PAGE_ID.
 */
package uk.co.lanbetro.core.modules.richcontent

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts a page (extra "…PageActivity.EXTRA_PAGE_ID").
 */
class RichContentActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = RichContentFragment()
}
