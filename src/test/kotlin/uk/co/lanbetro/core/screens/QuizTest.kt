package uk.co.lanbetro.core.screens

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R

@RunWith(RobolectricTestRunner::class)
class QuizTest {

    @Test
    fun quizRunsFromIntroThroughQuestionsToResult() {
        installContent()
        val quiz = openLink("wt://quiz/riverside")
        assertEquals("How much do you know?", quiz.findViewById<TextView>(R.id.txtHeading).text.toString())
        quiz.findViewById<Button>(R.id.btnGetStarted).performClick()
        idle()

        // Q1: the wrong option is marked wrong; Next goes on to Q2, answered right.
        fun answer(option: Int): TextView {
            (quiz.findViewById<ViewGroup>(R.id.lytOptions).getChildAt(option) as Button).performClick()
            return quiz.findViewById(R.id.txtResult)
        }
        // Next stays hidden until the question has been answered.
        assertEquals(View.GONE, quiz.findViewById<View>(R.id.btnNext).visibility)
        // Option 0 is the wrong answer to Q1.
        assertEquals(quiz.getString(R.string.quiz_answer_wrong), answer(0).text.toString())
        quiz.findViewById<Button>(R.id.btnNext).performClick()
        idle()
        assertEquals("What is the London Eye?", quiz.findViewById<TextView>(R.id.txtQuestion).text.toString())
        // Option 0 is the right answer to Q2.
        assertEquals(quiz.getString(R.string.quiz_answer_correct), answer(0).text.toString())
        quiz.findViewById<Button>(R.id.btnNext).performClick()
        idle()

        // The result: one of two right, each question marked in the overview.
        assertEquals("50% correct", quiz.findViewById<TextView>(R.id.txtScore).text.toString())
        val list = quiz.findViewById<RecyclerView>(R.id.rcvQuestions)
        assertEquals(listOf("Q1", "Q2"), rowTexts(list))
        // createdFromResId gives the resource each row's indicator was set from, so the wrong and
        // right marks can be compared.
        val marks = (0..1).map { shadowOf(list.getChildAt(it).findViewById<ImageView>(R.id.imgStatusIndicator).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.wrong, R.drawable.correct), marks)

        // Reopened, the intro's button goes to the overview, as the quiz has been started.
        val again = openLink("wt://quiz/riverside")
        // The quiz has been started, so Get started now goes to the overview.
        again.findViewById<Button>(R.id.btnGetStarted).performClick()
        idle()
        assertEquals("50% correct", again.findViewById<TextView>(R.id.txtScore).text.toString())
        // A row opens its question with its answer shown.
        tapRow(again.findViewById(R.id.rcvQuestions), 0)
        assertEquals(quiz.getString(R.string.quiz_answer_wrong), again.findViewById<TextView>(R.id.txtResult).text.toString())
    }
}
