package uk.co.lanbetro.core.modules.survey

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts the list of surveys.
 */
class SurveysListActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = SurveysListFragment()
}
