/*
 * Base for the quiz screens. Each subclass gets a quiz bundle id through its arguments. This class
 * lazily resolves the quiz from that id, then the saved progress and a controller that swaps
 * screens, and both of those depend on the quiz resolving first. The options menu comes from one
 * shared resource, and each subclass decides which of its three items stay visible. Choosing an
 * item goes to the controller or, for reset, to a confirmation dialog.
 */
package uk.co.lanbetro.core.modules.quiz

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.model.QuizBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

abstract class BaseQuizFragment : BaseFragment() {
    private var _quiz: Quiz? = null
    val quiz: Quiz?
        get() {
            // Only a non-null result is cached. If the arguments lack the id this returns null,
            // and if the bundle has no quiz the lookup runs again on every access.
            if (_quiz == null) {
                val quizId =
                    arguments?.getString(ARG_QUIZ_BUNDLE_ID, null) ?: return null
                _quiz = LanbeTroBundleManager.getBundle(
                    context, quizId, "Quizzes", "quiz", QuizBundle::class.java
                ).quiz
            }
            return _quiz
        }

    private var _quizContext: QuizContext? = null
    val quizContext: QuizContext
        get() {
            if (_quizContext == null) {
                // Created once per fragment and loaded from storage. It needs an attached context
                // and a quiz that resolves, so read it only after quiz is non-null.
                _quizContext = QuizContext(context!!)
                _quizContext!!.load(quiz!!.bundleId)
            }
            return _quizContext!!
        }

    private var _quizController: QuizController? = null
    val quizController: QuizController?
        get() {
            // Returns null when there is no quiz, which makes showIntro, showQuestion and showList
            // do nothing.
            val quiz = quiz ?: return null
            if (_quizController == null) {
                _quizController = QuizController(quiz.bundleId, activity!!)
            }
            return _quizController
        }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Subclasses that override this without calling super must enable the options menu
        // themselves.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.quiz, menu)
        // Items are hidden rather than removed, so the menu resource is expected to hold all three
        // ids, and a null from findItem is tolerated.
        if (!shouldShowInfoMenuItem()) {
            val infoMenuItem = menu.findItem(R.id.quiz_action_info)
            infoMenuItem?.setVisible(false)
        }
        if (!shouldShowQuizOverviewMenuItem()) {
            val showOverviewMenuItem = menu.findItem(R.id.quiz_action_show_overview)
            showOverviewMenuItem?.setVisible(false)
        }
        if (!shouldShowResetMenuItem()) {
            val resetMenuItem = menu.findItem(R.id.quiz_action_reset)
            resetMenuItem?.setVisible(false)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    abstract fun shouldShowInfoMenuItem(): Boolean
    abstract fun shouldShowQuizOverviewMenuItem(): Boolean
    abstract fun shouldShowResetMenuItem(): Boolean
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.getItemId()) {
            R.id.quiz_action_info -> {
                showIntro()
                true
            }
            R.id.quiz_action_reset -> {
                resetQuiz()
                true
            }
            R.id.quiz_action_show_overview -> {
                showList()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    fun showIntro() {
        quizController?.showIntro()
    }

    fun showQuestion(questionNumber: Int) {
        quizController?.showQuestion(questionNumber)
    }

    fun showList() {
        quizController?.showList()
    }

    fun resetQuiz() {
        // With no attached context the method returns before building any dialog.
        AlertDialog.Builder(context ?: return)
            .setMessage(Theme.getInstance().getString("modules.quiz.quiz_reset_text"))
            .setPositiveButton(
                Theme.getInstance().getString("modules.quiz.quiz_reset_button_yes")
            ) { _, _ ->
                quizContext.reset()
                // After the saved answers are cleared, the quiz restarts at the first question,
                // which is numbered zero.
                showQuestion(0)
            }
            .setNegativeButton(
                Theme.getInstance().getString("modules.quiz.quiz_reset_button_no"),
                null
            )
            .show()
    }

    companion object {
        const val ARG_QUIZ_BUNDLE_ID = "ARG_QUIZ_BUNDLE_ID"

        /**
         * Builds the arguments that the quiz getter reads back under ARG_QUIZ_BUNDLE_ID.
         */
        fun arguments(quizBundleId: String): Bundle {
            val args = Bundle()
            args.putString(ARG_QUIZ_BUNDLE_ID, quizBundleId)
            return args
        }
    }
}
