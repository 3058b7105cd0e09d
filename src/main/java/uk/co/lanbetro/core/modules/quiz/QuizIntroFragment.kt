/*
 * Shows a quiz's intro screen: a heading, instructions and a start button, with texts from the
 * quiz and colours and fonts from the theme. Once any answer has been marked, the button opens the
 * question list; otherwise it opens the first question. Of the menu items only reset can appear,
 * and a theme flag controls it.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class QuizIntroFragment : BaseQuizFragment() {
    override fun shouldShowInfoMenuItem(): Boolean = false

    override fun shouldShowQuizOverviewMenuItem(): Boolean = false
    override fun shouldShowResetMenuItem(): Boolean =
        Theme.getInstance().getBoolean("modules.quiz.quiz_reset")

    override fun getContentLayout(): Int =
        R.layout.fragment_quiz_intro

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // This override does not call super, so it enables the options menu itself at the end.
        // Returning early on a missing view or quiz skips that step as well as all styling.
        contentView ?: return

        val quiz = quiz ?: return

        val theme = Theme.getInstance()

        if (theme.has("modules.quiz.intro_background_mode")) {
            val backgroundView = contentView.findViewById<ImageView>(R.id.imgBackground)
            // Only the value fill switches scaling to centre-crop. Any other mode keeps the
            // layout's own scale type.
            if (theme.getString("modules.quiz.intro_background_mode") == "fill") {
                backgroundView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }

        // When the theme defines an intro-specific colour, it wins over the module's general
        // background colour.
        val backgroundColor =
            if (theme.has("modules.quiz.intro_background_color")) {
                theme
                    .getColor("modules.quiz.intro_background_color")
            } else {
                theme
                    .getColor("modules.quiz.background_color")
            }
        contentView.setBackgroundColor(backgroundColor)

        val textColor = theme.getColor("modules.quiz.body_text_color")
        val txtHeading = contentView.findViewById<TextView>(R.id.txtHeading)
        txtHeading.setTextColor(textColor)
        theme.setFont("modules.quiz.heading_text_font", txtHeading)
        txtHeading.text = quiz.introTitle

        val txtInstructions = contentView.findViewById<TextView>(R.id.txtInstructions)
        txtInstructions.setTextColor(textColor)
        theme.setFont("modules.quiz.body_text_font", txtInstructions)
        txtInstructions.setText(quiz.introBody)

        val getStartedButton = contentView.findViewById<Button>(R.id.btnGetStarted)
        theme.themeButton(getStartedButton, "modules.quiz.button_")
        getStartedButton.text = quiz.introDismiss
        getStartedButton.setOnClickListener { v: View? ->
            if (quizContext.isQuizStarted) {
                quizController?.showList()
            } else {
                quizController?.showQuestion(0)
            }
        }

        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()

        // Falls back to the theme's module title when the quiz cannot be resolved.
        val title = quiz?.title
            ?: Theme.getInstance().getString("modules.quiz.title")
        setTitle(title)
    }

    companion object {
        fun newInstance(quizId: String): QuizIntroFragment {
            // Uses the base class's argument key so that the inherited quiz getter finds the id.
            val args = BaseQuizFragment.arguments(quizId)
            val instance = QuizIntroFragment()
            instance.arguments = args
            return instance
        }
    }
}
