/*
 * Gives BaseFragmentActivity a new ExpertIntroFragment from createFragment, so the screen's
 * content lives in that fragment.
 */
package uk.co.lanbetro.core.modules.asktheexpert

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts ask the expert.
 */
class ExpertIntroActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = ExpertIntroFragment()
}
