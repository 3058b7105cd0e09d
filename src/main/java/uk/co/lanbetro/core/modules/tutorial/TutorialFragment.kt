/*
 * Shows tutorial pages taken from the theme one at a time, with previous and next buttons and a
 * page indicator, and tells its host through onClose when the user closes it. onCreateView loads
 * the pages and wires the buttons. Every page change goes through updateContent, which keeps the
 * text and the indicator in step. The companion keeps a shared-preferences flag so that callers
 * can skip a tutorial that has already been created once.
 */
package uk.co.lanbetro.core.modules.tutorial

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.onboarding.PageControlView
import uk.co.lanbetro.core.theme.Theme

class TutorialFragment : Fragment() {
    private lateinit var tutorialPages: List<String>
    private lateinit var tutorialContent: TextView
    private lateinit var pageControl: PageControlView
    private var currentPage = 0

    var onClose: (()-> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_tutorial, container, false)
                ?: return null

        tutorialPages = Theme.getInstance().getList("modules.tutorial.pages", String::class.java)

        tutorialContent = layout.findViewById(R.id.txt_tutorial)
        pageControl = layout.findViewById(R.id.v_page_control)
        // A single page needs no navigation, so the indicator and arrows are hidden; with zero
        // pages the else branch runs and updateContent shows empty text.
        if (tutorialPages.size == 1) {
            pageControl.visibility = View.INVISIBLE
            layout.findViewById<ImageButton>(R.id.btn_previous).visibility = View.INVISIBLE
            layout.findViewById<ImageButton>(R.id.btn_next).visibility = View.INVISIBLE
        } else {
            pageControl.numberOfPages = tutorialPages.size
            pageControl.strokeColor = Color.WHITE
            pageControl.fillColor = Color.BLACK

            layout.findViewById<ImageButton>(R.id.btn_previous).setOnClickListener { showPreviousPage() }
            layout.findViewById<ImageButton>(R.id.btn_next).setOnClickListener { showNextPage() }
        }

        layout.findViewById<ImageButton>(R.id.btn_close).setOnClickListener { onClose?.invoke() }


        updateContent()

        return layout
    }

    private fun updateContent() {
        // getOrNull covers an empty page list, leaving the text blank instead of throwing.
        tutorialContent.text = tutorialPages.getOrNull(currentPage) ?: ""
        pageControl.currentPage = currentPage
    }

    private fun showPreviousPage() {
        if (currentPage > 0) {
            currentPage--
            updateContent()
        }
    }

    private fun showNextPage() {
        // Stops at the last page: with 3 pages and currentPage 2, the check 3 < 3 fails and
        // nothing changes; showPreviousPage likewise stops at 0.
        if (currentPage + 1 < tutorialPages.size) {
            currentPage++
            updateContent()
        }
    }

    companion object {
        private const val prefs = "tutorial"
        private const val shownBeforePref = "tutorial_shown_before"

        /**
         * Returns whether the tutorial has already been shown on this device
         */
        fun isShownBefore(context: Context?): Boolean {
            // A null context and a missing preference both count as not shown.
            return context?.getSharedPreferences(prefs, Context.MODE_PRIVATE)?.getBoolean(shownBeforePref, false) ?: false
        }

        fun newInstance(context: Context?): TutorialFragment {
            // Ensure that once starting to show a tutorial, it will not be shown again
            context?.getSharedPreferences(prefs, Context.MODE_PRIVATE)?.edit()?.putBoolean(shownBeforePref, true)?.apply()

            return TutorialFragment()
        }
    }
}
