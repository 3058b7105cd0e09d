/*
 * Shows the terms page in a web view and, until the user has accepted, an accept toggle and a
 * continue button that save acceptance to shared preferences and finish the host activity.
 * setupContentLayout must run before onResume and onPause, because it creates the
 * RichContentController that those lifecycle methods forward to. onResume then loads the page
 * bundle named by the theme into that controller.
 */
package uk.co.lanbetro.core.modules.terms

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.richcontent.RichContentController
import uk.co.lanbetro.core.theme.Theme

class TermsFragment : BaseFragment() {

    private val theme = Theme.getInstance()
    private lateinit var webView: WebView
    private lateinit var richContentController: RichContentController
    /**
     * Toggle state for the accept button. It starts false for each new fragment instance and is
     * only read by continueTapped.
     */
    private var accepted = false

    override fun getContentLayout(): Int =
        R.layout.activity_terms

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Returns without building any of the screen if the content view or its web view is
        // absent.
        webView = contentView?.findViewById(uk.co.lanbetro.core.R.id.webView) ?: return

        // The stored flag decides the layout, so the toggle and continue controls are only wired
        // up while acceptance has not been saved.
        if (!isTermsAccepted(webView.context)) {
            val btnToggle = contentView.findViewById<ImageButton>(R.id.btn_toggle_accept)
            btnToggle.setOnClickListener {
                // Each tap flips the flag and swaps the icon to match, so an even number of taps
                // leaves the terms unaccepted.
                accepted = !accepted
                btnToggle.setImageResource(
                    if (accepted) R.drawable.terms_checked else R.drawable.terms_unchecked
                )
            }

            val txtLabel = contentView.findViewById<TextView>(R.id.txt_label)
            txtLabel.text = Localiser.stringForIdentifier("TermsCheckboxLabel")
            theme.applyToTextView(txtLabel, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

            val btnContinue = contentView.findViewById<Button>(R.id.btn_continue)
            btnContinue.text = Localiser.stringForIdentifier("TermsButton")
            theme.themeButton(btnContinue, null)
            btnContinue.setOnClickListener { continueTapped() }
        } else {
            // Once accepted, the whole acceptance area is hidden and the fragment only displays
            // the terms content.
            contentView.findViewById<View>(R.id.lyt_terms).visibility = View.GONE
        }

        // Created after the branch so both the first-run and the already-accepted layouts get the
        // controller; onResume and onPause depend on it existing.
        richContentController = RichContentController(
            activity,
            webView,
            audioServiceBridge,
            null
        )

        setTitle(Localiser.stringForIdentifier("TermsTitle"))
    }

    override fun onResume() {
        super.onResume()
        // The controller is resumed before the page lookup, so it resumes even when the context or
        // page bundle is missing.
        richContentController.onResume()
        val ctx = context ?: return
        // The page name comes from the theme key modules.terms.page, and the page is loaded again
        // on every resume; if no matching bundle is found nothing is loaded.
        val pageBundle = LanbeTroBundleManager.getBundle(
            ctx,
            theme.getString("modules.terms.page"),
            "PageBundles",
            "page",
            PageBundle::class.java
        ) ?: return
        richContentController.loadPage(pageBundle)
    }

    override fun onPause() {
        super.onPause()
        richContentController.onPause()
    }

    private fun continueTapped() {
        // Only an accepted toggle saves the flag and closes the activity; otherwise the user is
        // told what to do and stays on the screen.
        if (accepted) {
            markTermsAsAccepted()
            activity?.finish()
        } else {
            val act = activity ?: return
            // Skips the dialog while the activity is finishing, so no dialog is attached to a
            // window that is being torn down.
            if (!act.isFinishing) {
                AlertDialog.Builder(act)
                    .setMessage(Localiser.stringForIdentifier("TermsButtonInstructions"))
                    .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                    .show()
            }
        }
    }

    private fun markTermsAsAccepted() {
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // isTermsAccepted call right after reads true. With no context nothing is stored.
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putBoolean(PREF_TERMS_ACCEPTED, true)
            ?.apply()
    }

    companion object {
        private const val PREFS = "terms_prefs"
        private const val PREF_TERMS_ACCEPTED = "terms_accepted"

        /**
         * Lives in the companion so callers can check acceptance without a fragment instance; it
         * reads false when the key was never written.
         */
        fun isTermsAccepted(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(PREF_TERMS_ACCEPTED, false)
    }
}
