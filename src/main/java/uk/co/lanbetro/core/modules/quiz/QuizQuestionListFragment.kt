/*
 * Shows the overview list of the quiz held by BaseQuizFragment. setupContentLayout themes the
 * header texts and attaches a QuestionsAdapter whose row positions are used as question numbers,
 * so a tap passes its position straight to showQuestion. onResume refreshes the rows, reloads the
 * stored answers and recomputes the instructions and score text. Returning from a question screen
 * therefore shows the latest answers.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme

/**
 * The overview of a quiz: one row per question marked correct or wrong, with the score so far.
 * Tapping a row opens that question.
 */
class QuizQuestionListFragment : BaseQuizFragment() {
    /**
     * Kept so onResume can reload the rows; null until setup has run.
     */
    private var questionsAdapter: QuestionsAdapter? = null
    /**
     * Nullable because setupContentLayout may return before finding them, and onResume then skips
     * the text updates.
     */
    private var txtInstructions: TextView? = null
    private var txtScore: TextView? = null

    override fun shouldShowInfoMenuItem(): Boolean = true

    override fun shouldShowQuizOverviewMenuItem(): Boolean = false
    override fun shouldShowResetMenuItem(): Boolean =
        Theme.getInstance().getBoolean("modules.quiz.quiz_reset")

    override fun getContentLayout(): Int =
        R.layout.fragment_quiz_question_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        super.setupContentLayout(contentView, savedInstanceState)
        contentView ?: return
        val context = context ?: return
        val quiz = quiz ?: return

        val theme = Theme.getInstance()
        contentView.setBackgroundColor(theme.getColor("modules.quiz.background_color"))
        val textColor = theme.getColor("modules.quiz.body_text_color")

        txtInstructions = contentView.findViewById<TextView>(R.id.txtInstructions).apply {
            setTextColor(textColor)
            theme.setFont("modules.quiz.body_text_font", this)
        }
        txtScore = contentView.findViewById<TextView>(R.id.txtScore).apply {
            setTextColor(textColor)
            theme.setFont("modules.quiz.heading_text_font", this)
        }

        val adapter = QuestionsAdapter(context, quiz)
        questionsAdapter = adapter
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvQuestions)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // A row's position is taken as the zero-based question number.
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context,
            object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    // Taps that resolve to no row are ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        showQuestion(position)
                    }
                }
            }))
    }

    override fun onResume() {
        super.onResume()
        val quiz = quiz ?: return
        setTitle(quiz.title)
        questionsAdapter?.reload()

        // The stored answers are read again, as another screen may have changed them.
        quizContext.load(quiz.bundleId)
        val numberOfQuestions = quiz.questions.size
        val numberCorrect = quizContext.numberOfCorrectAnswers()
        val numberAnswered = numberCorrect + quizContext.numberOfWrongAnswers()
        // Requires at least one question, so an empty quiz never counts as all correct.
        val allCorrect = numberOfQuestions > 0 && numberCorrect == numberOfQuestions
        txtInstructions?.text = if (allCorrect) quiz.allCorrectBody else quiz.overviewInstructions
        // All correct wins first, then a percentage once every question is answered, otherwise an
        // answered count; for example, 2 of 5 answered fills QuizAnswered with 2 and 5.
        txtScore?.text = when {
            allCorrect -> Localiser.stringForIdentifier("QuizAllCorrect")
            // "%.0f" rounds to whole numbers: 2 correct of 3 gives 66.67, shown as "67%".
            numberAnswered == numberOfQuestions ->
                String.format(Localiser.stringForIdentifier("QuizPercentCorrect")!!,
                    String.format("%.0f%%", numberCorrect * 100f / numberOfQuestions))
            else -> String.format(Localiser.stringForIdentifier("QuizAnswered")!!, numberAnswered, numberOfQuestions)
        }
    }

    companion object {
        fun newInstance(quizId: String): QuizQuestionListFragment {
            val instance = QuizQuestionListFragment()
            // The list needs only the quiz id, with no question number.
            instance.arguments = BaseQuizFragment.arguments(quizId)
            return instance
        }
    }
}
