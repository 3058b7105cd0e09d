/*
 * Shows a list of quizzes in a RecyclerView, each row giving the quiz title and a line of progress
 * text. onCreateViewHolder inflates a row and applies theme colours and fonts to it, and
 * onBindViewHolder fills in the title and status for the row's position. The status comes from one
 * shared QuizContext, which quizStatus reloads with each quiz's bundleId before reading its answer
 * counts, so it always holds whichever quiz was bound last.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.theme.Theme

class QuizzesAdapter(private val context: Context, val quizzes: List<Quiz>) : RecyclerView.Adapter<QuizzesAdapter.ViewHolder>() {
    private val quizContext: QuizContext = QuizContext(context)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val quizName: TextView = itemView.findViewById(R.id.item_name)
        val quizStatus: TextView = itemView.findViewById(R.id.item_detail)
        val disclosure: ImageView = itemView.findViewById(R.id.disclosure)
        val divider: View = itemView.findViewById(R.id.menu_divider)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_quiz, parent, false)
        // Return a new holder instance
        val theme = Theme.getInstance()

        // Styling happens here rather than in onBindViewHolder, so it runs once per holder and not
        // again each time a recycled row is rebound.
        return ViewHolder(view).apply {
            theme.applyColorToTextView("general.ui_screen_primary_text_color", quizName)
            theme.setFont("general.ui_screen_primary_text_font", quizName)
            theme.applyColorToTextView("general.ui_screen_secondary_text_color", quizStatus)
            theme.setFont("general.ui_screen_body_text_font", quizStatus)
            theme.applyTintToImage("general.ui_accessory_tint_color", disclosure)
            theme.applyColorToView("general.ui_table_separator_color", divider)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get the data model based on position
        val quiz = quizzes[position]

        // Set item views based on your views and data model
        holder.quizName.text = quiz.title

        holder.quizStatus.text = quizStatus(quiz)

    }

    private fun quizStatus(quiz: Quiz): String {
        val num = quiz.questions.size
        // This must come before the counts are read, because the context still holds the previous
        // row's quiz until it is reloaded.
        quizContext.load(quiz.bundleId)
        val numCorrect = quizContext.numberOfCorrectAnswers()
        val numAnswered = numCorrect + quizContext.numberOfWrongAnswers()
        // With 4 questions, 3 right and 1 wrong, all 4 are answered and 3 < 4, so the percentage
        // text is used. With 4 right it is the all-correct text. With 2 answered it is the
        // answered text with 2 and 4. A quiz with no questions and no answers falls into the
        // all-correct case.
        return if (numAnswered == num && numCorrect < num) {
            // %.0f rounds to a whole number, so 2 of 3 gives 66.67, shown as "67%". The percent
            // sign is passed as an argument so the pattern needs no escaping.
            val percCorrect = String.format("%.0f%s", (numCorrect.toFloat() / num * 100), "%")
            String.format(Localiser.stringForIdentifier("QuizPercentCorrect")!!, percCorrect)
        } else if (numAnswered == num) {
            Localiser.stringForIdentifier("QuizAllCorrect")!!
        } else {
            String.format(Localiser.stringForIdentifier("QuizAnswered")!!, numAnswered, num)
        }
    }

    override fun getItemCount(): Int {
        return quizzes.size
    }
}
