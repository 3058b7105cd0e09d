/*
 * Backs a RecyclerView that lists one row per quiz question, labelled by number and marked correct
 * or wrong from saved progress. The adapter keeps its own QuizContext, loaded at construction.
 * Progress saved through another instance therefore shows only after reload, which rereads storage
 * and rebinds every row.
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
import uk.co.lanbetro.core.model.Quiz
import uk.co.lanbetro.core.theme.Theme

class QuestionsAdapter(context: Context, private val quiz: Quiz) :
    RecyclerView.Adapter<QuestionsAdapter.ViewHolder>() {
    private val quizContext: QuizContext

    init {
        quizContext = QuizContext(context)
        quizContext.load(quiz.bundleId)
    }

    fun reload() {
        quizContext.load(quiz.bundleId)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_question, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return quiz.questions.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.questionNumber.setTextColor(
            Theme.getInstance().getColor("modules.quiz.body_text_color")
        )
        // Positions are zero-based question numbers, so position 0 is shown as Q1.
        holder.questionNumber.text = "Q" + (position + 1)
        // Unanswered rows hide the indicator. Holders are recycled, so each branch sets visibility
        // explicitly and a stale icon never carries over to another row.
        if (!quizContext.hasAnswerBeenAttempted(position)) {
            holder.statusIndicator.visibility = View.GONE
        } else if (quizContext.isAnswerCorrect(position)) {
            holder.statusIndicator.setImageResource(R.drawable.correct)
            holder.statusIndicator.visibility = View.VISIBLE
        } else if (quizContext.isAnswerWrong(position)) {
            holder.statusIndicator.setImageResource(R.drawable.wrong)
            holder.statusIndicator.visibility = View.VISIBLE
        } else {
            holder.statusIndicator.visibility = View.GONE
        }
        // Only the last row shows its bottom divider. For example, with five questions only
        // position 4 shows it, and every other row sets it to GONE because holders are reused.
        if (position == quiz.questions.size - 1) {
            holder.bottomDivider.visibility = View.VISIBLE
        } else {
            holder.bottomDivider.visibility = View.GONE
        }
        holder.topDivider.setBackgroundColor(
            Theme.getInstance().getColor("modules.quiz.list_divider_color")
        )
        holder.bottomDivider.setBackgroundColor(
            Theme.getInstance().getColor("modules.quiz.list_divider_color")
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val questionNumber: TextView
        val statusIndicator: ImageView
        val topDivider: View
        val bottomDivider: View

        init {
            questionNumber = itemView.findViewById(R.id.txtQuestionNumber)
            // The font is applied once when the holder is created, not on every bind.
            Theme.getInstance().setFont("modules.quiz.body_text_font", questionNumber)
            statusIndicator = itemView.findViewById(R.id.imgStatusIndicator)
            topDivider = itemView.findViewById(R.id.vTopDivider)
            bottomDivider = itemView.findViewById(R.id.vBottomDivider)
        }
    }
}
