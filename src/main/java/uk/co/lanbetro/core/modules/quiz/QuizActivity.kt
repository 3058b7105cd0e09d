package uk.co.lanbetro.core.modules.quiz

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.modules.BaseFragmentActivity

/**
 * Hosts a quiz (extra ARG_QUIZ_BUNDLE_ID), starting at its intro; QuizController moves it on.
 */
class QuizActivity : BaseFragmentActivity() {
    override fun createFragment(): Fragment = QuizIntroFragment()
}
