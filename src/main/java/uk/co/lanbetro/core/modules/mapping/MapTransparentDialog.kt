/*
 * Drives a dialog panel that sits inside an existing content view: it is hidden at construction,
 * shown with a title, a body and one action button, and hidden again by the close button or by a
 * button tap. Each show() call replaces the stored button action.
 */
package uk.co.lanbetro.core.modules.mapping

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class MapTransparentDialog(contentView: View) {
    private val theme = Theme.getInstance()
    private val dialogContainer: View = contentView.findViewById(R.id.lyt_map_dialog)
    private val dialogButton = contentView.findViewById<Button>(R.id.btn_dialog_button)
    private val dialogTitle = contentView.findViewById<TextView>(R.id.txt_dialog_title)
    private val dialogBody = contentView.findViewById<TextView>(R.id.txt_dialog_body)
    var buttonAction: (() -> Unit)? = null

    init {
        dialogButton.setOnClickListener { buttonTapped() }
        theme.themeButton(dialogButton, null)
        contentView.findViewById<ImageButton>(R.id.btn_dialog_close).setOnClickListener {
            close()
        }
        // Only the title key is checked, yet both title and body styling hang on it.
        if (theme.has("modules.trails.waypoint_dialog_title_font")) {
            theme.applyToTextView(
                dialogTitle,
                "modules.trails.waypoint_dialog_title_font",
                "colors.text"
            )
            theme.applyToTextView(
                dialogBody,
                "modules.trails.waypoint_dialog_body_font",
                "colors.text"
            )
        }
        dialogContainer.visibility = View.GONE
    }

    fun show(title: String?, body: String?, buttonTitle: String?, buttonAction: () -> Unit) {
        // API 24 and later take the mode flag, and older versions use the one-argument overload; a
        // null body becomes empty text.
        val spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(body ?: "", Html.FROM_HTML_MODE_LEGACY)
        else Html.fromHtml(body ?: "")
        dialogTitle.text = title
        // toString() drops the parsed spans, so only the text of the HTML is kept and its styling
        // is lost.
        dialogBody.text = spanned.toString()
        dialogButton.text = buttonTitle
        this.buttonAction = buttonAction
        dialogContainer.visibility = View.VISIBLE
    }

    private fun close() {
        dialogContainer.visibility = View.GONE
    }

    private fun buttonTapped() {
        // The action is captured before close() so that it runs after the panel is hidden, and it
        // may call show() again.
        val buttonAction = this.buttonAction
        close()
        buttonAction?.invoke()
    }
}
