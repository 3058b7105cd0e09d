/*
 * Switches the activity's main content between a quiz's intro, a single question and the question
 * list. Each call builds a fresh fragment for the stored quiz id. It replaces whatever sits in
 * content_frame under the tag MAIN_FRAGMENT, without adding the change to the back stack.
 */
package uk.co.lanbetro.core.modules.quiz

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import uk.co.lanbetro.core.R

class QuizController(private val quizId: String, val activity: FragmentActivity) {
    fun showIntro() {
        val fragment: Fragment = QuizIntroFragment.newInstance(quizId)
        showFragment(fragment)
    }

    fun showQuestion(questionNumber: Int) {
        val fragment: Fragment = QuizQuestionFragment.newInstance(quizId, questionNumber)
        showFragment(fragment)
    }

    fun showList() {
        val fragment: Fragment = QuizQuestionListFragment.newInstance(quizId)
        showFragment(fragment)
    }

    private fun showFragment(childFragment: Fragment) {
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content_frame, childFragment, "MAIN_FRAGMENT")
        // commit is asynchronous, so the new fragment is not yet in place when this method
        // returns.
        fragmentTransaction.commit()
    }
}
