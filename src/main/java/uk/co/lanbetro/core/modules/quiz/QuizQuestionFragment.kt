/*
 * Shows one question of the quiz held by BaseQuizFragment, chosen by the zero-based
 * ARG_QUESTION_NUMBER argument. setupContentLayout reads the argument, builds one button per
 * option and wires Next. A tap goes through answerSelected, which records the answer in
 * quizContext and then calls showAnswerState. The screen is therefore redrawn from the stored
 * answer rather than from the tap itself. Because showAnswerState also runs at the end of setup,
 * an answer stored earlier shows again when the question is reopened.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.QuizQuestion
import uk.co.lanbetro.core.theme.Theme

/**
 * One question of a quiz with its options. Tapping an option marks it right or wrong at once and
 * stores it; the question can be answered again. Next goes to the following question, and after
 * the last one to the overview list.
 */
class QuizQuestionFragment : BaseQuizFragment() {
    /**
     * Zero-based index into quiz.questions, and the key used for every quizContext call.
     */
    private var questionNumber = 0
    private var question: QuizQuestion? = null
    /**
     * Kept in option order, so a button's index equals its answer number in showAnswerState.
     */
    private val optionButtons = mutableListOf<Button>()
    /**
     * Both are set in setupContentLayout before showAnswerState first reads them.
     */
    private lateinit var txtResult: TextView
    private lateinit var btnNext: Button

    override fun shouldShowInfoMenuItem(): Boolean = true

    override fun shouldShowQuizOverviewMenuItem(): Boolean = true
    override fun shouldShowResetMenuItem(): Boolean =
        Theme.getInstance().getBoolean("modules.quiz.quiz_reset")

    override fun getContentLayout(): Int =
        R.layout.fragment_quiz_question

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        super.setupContentLayout(contentView, savedInstanceState)
        contentView ?: return
        val quiz = quiz ?: return
        // A missing argument, or no arguments at all, falls back to the first question.
        questionNumber = arguments?.getInt(ARG_QUESTION_NUMBER, 0) ?: 0
        // An out-of-range number returns here, leaving the layout without question content or
        // option buttons.
        val question = quiz.questions.getOrNull(questionNumber) ?: return
        this.question = question

        val theme = Theme.getInstance()
        contentView.setBackgroundColor(theme.getColor("modules.quiz.background_color"))
        val textColor = theme.getColor("modules.quiz.body_text_color")

        // Numbered from one, as in the overview list: "Q1 of 3".
        val txtNumber = contentView.findViewById<TextView>(R.id.txtQuestionNumber)
        txtNumber.setTextColor(textColor)
        theme.setFont("modules.quiz.heading_text_font", txtNumber)
        txtNumber.text = getString(R.string.quiz_question_number, questionNumber + 1, quiz.questions.size)

        val txtQuestion = contentView.findViewById<TextView>(R.id.txtQuestion)
        txtQuestion.setTextColor(textColor)
        theme.setFont("modules.quiz.body_text_font", txtQuestion)
        txtQuestion.text = question.text

        val optionsContainer = contentView.findViewById<ViewGroup>(R.id.lytOptions)
        // Each option's list position is the answer number that is stored and compared with
        // question.correct.
        question.options.forEachIndexed { answerNumber, option ->
            val button = layoutInflater.inflate(R.layout.item_quiz_option, optionsContainer, false) as Button
            theme.themeButton(button, "modules.quiz.button_")
            button.text = option
            button.setOnClickListener { answerSelected(answerNumber) }
            optionsContainer.addView(button)
            optionButtons.add(button)
        }

        txtResult = contentView.findViewById(R.id.txtResult)
        txtResult.setTextColor(textColor)
        theme.setFont("modules.quiz.heading_text_font", txtResult)

        btnNext = contentView.findViewById(R.id.btnNext)
        theme.themeButton(btnNext, "modules.quiz.button_")
        // With three questions, only number 2 gives 2 >= 2, so its Next button shows the results;
        // a single-question quiz is always on its last question.
        val isLastQuestion = questionNumber >= quiz.questions.size - 1
        btnNext.setText(if (isLastQuestion) R.string.quiz_show_results else R.string.quiz_next_question)
        btnNext.setOnClickListener {
            // questionNumber + 1 never passes the end, because the last question goes to the list
            // instead.
            if (isLastQuestion) showList() else showQuestion(questionNumber + 1)
        }

        // Restores a stored answer, or hides the result and Next when there is none.
        showAnswerState()
    }

    override fun onResume() {
        super.onResume()
        // Falls back to the themed module title while no quiz is loaded.
        setTitle(quiz?.title ?: Theme.getInstance().getString("modules.quiz.title"))
    }

    private fun answerSelected(answerNumber: Int) {
        val question = question ?: return
        // Correctness is decided here by comparing with question.correct and stored alongside the
        // chosen answer.
        quizContext.markAnswer(questionNumber, answerNumber, answerNumber == question.correct)
        showAnswerState()
    }

    /**
     * Marks the chosen option with the correct or wrong icon and says which it was; before any
     * answer the result and Next stay hidden.
     */
    private fun showAnswerState() {
        // selected is null before any answer; correct only affects the selected button.
        val selected = quizContext.selectedAnswer(questionNumber)
        val correct = quizContext.isAnswerCorrect(questionNumber)
        optionButtons.forEachIndexed { answerNumber, button ->
            val mark = if (answerNumber != selected) 0 else if (correct) R.drawable.correct else R.drawable.wrong
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, mark, 0)
        }
        if (selected == null) {
            txtResult.visibility = View.GONE
            btnNext.visibility = View.GONE
        } else {
            txtResult.setText(if (correct) R.string.quiz_answer_correct else R.string.quiz_answer_wrong)
            txtResult.visibility = View.VISIBLE
            btnNext.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val ARG_QUESTION_NUMBER = "ARG_QUESTION_NUMBER"

        /**
         * Question numbers are zero-based.
         */
        fun newInstance(quizId: String, questionNumber: Int): QuizQuestionFragment {
            // Starts from the base arguments, which carry the quiz id, and adds the question
            // number.
            val args = BaseQuizFragment.arguments(quizId)
            args.putInt(ARG_QUESTION_NUMBER, questionNumber)
            val instance = QuizQuestionFragment()
            instance.arguments = args
            return instance
        }
    }
}
