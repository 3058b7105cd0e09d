/*
 * Builds the ask-the-expert screen from theme strings, fonts and colours, then turns a typed
 * question into a mail intent. setupContentLayout fills and styles the views, keeps the question
 * box and wires the button. askQuestion reads and checks that box, builds the intent from the
 * theme's address and subject, and hands it to a mail app.
 */
package uk.co.lanbetro.core.modules.asktheexpert

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme

/**
 * Ask the expert: an introduction from the theme ("modules.ask_the_expert.intro_title" and
 * ".intro_body") and a box for the user's question, which is sent by e-mail to the expert's
 * address (".email", subject ".subject") through the user's mail app.
 */
class ExpertIntroFragment : BaseFragment() {

    private lateinit var edtQuestion: EditText

    override fun getContentLayout(): Int = R.layout.fragment_expert_intro

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Returning here also skips wiring the button, so askQuestion can never run before
        // edtQuestion is set.
        contentView ?: return
        val theme = Theme.getInstance()
        // The theme's title wins; the app's own string is the fallback when the theme has none.
        setTitle(theme.getString("modules.ask_the_expert.title") ?: getString(R.string.expert_title))
        theme.applyColorToView("general.ui_screen_background_color", contentView)

        val txtHeading = contentView.findViewById<TextView>(R.id.txt_heading)
        txtHeading.text = theme.getString("modules.ask_the_expert.intro_title")
        theme.applyToTextView(txtHeading, "general.ui_screen_primary_text_font", "general.ui_screen_primary_text_color")

        val txtIntro = contentView.findViewById<TextView>(R.id.txt_intro)
        txtIntro.text = theme.getString("modules.ask_the_expert.intro_body")
        theme.applyToTextView(txtIntro, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

        edtQuestion = contentView.findViewById(R.id.edt_question)

        val btnAsk = contentView.findViewById<Button>(R.id.btn_ask)
        theme.themeButton(btnAsk, null)
        btnAsk.setOnClickListener { askQuestion() }
    }

    private fun askQuestion() {
        // Trimming makes a question of only spaces count as empty.
        val question = edtQuestion.text.toString().trim()
        if (question.isEmpty()) {
            quickAlert(getString(R.string.expert_question_missing))
            return
        }
        val theme = Theme.getInstance()
        // ACTION_SENDTO with a bare "mailto:" URI limits the choice to apps that handle e-mail.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(theme.getString("modules.ask_the_expert.email") ?: ""))
            .putExtra(Intent.EXTRA_SUBJECT, theme.getString("modules.ask_the_expert.subject") ?: getString(R.string.expert_title))
            .putExtra(Intent.EXTRA_TEXT, question)
        // The box is cleared only once a mail app has started; without one, the alert shows and
        // the question stays for another try.
        try {
            startActivity(intent)
            edtQuestion.setText("")
        } catch (e: ActivityNotFoundException) {
            quickAlert(getString(R.string.expert_no_mail_app))
        }
    }
}
