package uk.co.lanbetro.core.modules.places

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment

/**
 * Hosts the page of a place (extra "…PageActivity.EXTRA_PAGE_ID").
 */
class PlaceActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = RichContentFragment()
}
