/*
 * Tests the terms screen and the tutorial overlay. The terms screen refuses to continue until its
 * accept toggle is ticked. It then records acceptance, read through TermsFragment.isTermsAccepted,
 * closes, and on its next opening hides the accept box and button. The tutorial shows on the main
 * screen only until it has been shown once. Next and previous move through its two pages, next
 * stops on the last page, and close removes the overlay.
 */
package uk.co.lanbetro.core.screens

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.onboarding.PageControlView
import uk.co.lanbetro.core.modules.terms.TermsFragment
import uk.co.lanbetro.core.modules.tutorial.TutorialFragment

@RunWith(RobolectricTestRunner::class)
class TermsTutorialTest {

    @Test
    fun termsAcceptedOnlyWhenTicked() {
        installContent()
        val app = RuntimeEnvironment.getApplication()
        val terms = openLink("wt://terms/all")
        assertEquals("I accept the terms and conditions", terms.findViewById<TextView>(R.id.txt_label).text.toString())

        terms.findViewById<View>(R.id.btn_continue).performClick()
        idle()
        assertEquals("Please accept the terms to continue.", shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        shownDialog()!!.dismiss()
        // The refusal stores nothing.
        assertFalse(TermsFragment.isTermsAccepted(app))

        terms.findViewById<View>(R.id.btn_toggle_accept).performClick()
        terms.findViewById<View>(R.id.btn_continue).performClick()
        assertTrue(TermsFragment.isTermsAccepted(app))
        // Accepting also closes the terms screen.
        assertTrue(terms.isFinishing)
        // Accepted, the terms show without the box and button.
        assertEquals(View.GONE, openLink("wt://terms/all").findViewById<View>(R.id.lyt_terms).visibility)
    }

    @Test
    fun tutorialShownOnceAfterTheFirstRunPagesTurnAndClose() {
        val app = RuntimeEnvironment.getApplication()
        // Before the first start the tutorial has never been shown; the first startMain marks it
        // as shown at once.
        assertFalse(TutorialFragment.isShownBefore(app))
        val main = startMain()
        assertTrue(TutorialFragment.isShownBefore(app))
        val text = main.findViewById<TextView>(R.id.txt_tutorial)
        val pages = main.findViewById<PageControlView>(R.id.v_page_control)
        assertEquals("Browse trails and places." to 0, text.text.toString() to pages.currentPage)
        main.findViewById<View>(R.id.btn_next).performClick()
        assertEquals("Check in at each place you reach." to 1, text.text.toString() to pages.currentPage)
        // The last page stays the last; previous goes back.
        main.findViewById<View>(R.id.btn_next).performClick()
        // Two pages: next on page 1 stays on page 1.
        assertEquals(1, pages.currentPage)
        main.findViewById<View>(R.id.btn_previous).performClick()
        assertEquals("Browse trails and places.", text.text.toString())
        main.findViewById<View>(R.id.btn_close).performClick()
        idle()
        // Close removes the overlay view from the hierarchy, not just hides it.
        assertNull(main.findViewById<View>(R.id.txt_tutorial))
        // A second start of the main screen shows no tutorial.
        assertNull(startMain().findViewById<View>(R.id.txt_tutorial))
    }
}
