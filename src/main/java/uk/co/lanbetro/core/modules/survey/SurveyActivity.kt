package uk.co.lanbetro.core.modules.survey

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts a survey (extras SURVEY_ID, RELATED_ITEMS).
 */
class SurveyActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = SurveyFragment()
}
