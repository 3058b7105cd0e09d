package uk.co.lanbetro.core.modules.additionalcontent

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the additional content of a page (extra AdditionalContentFragment.EXTRA_BUNDLE_ID).
 */
class AdditionalContentActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = AdditionalContentFragment()
}
