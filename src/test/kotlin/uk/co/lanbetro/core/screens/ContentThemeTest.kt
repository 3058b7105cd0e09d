/*
 * Checks under Robolectric that choosing a content theme in the selector changes which place
 * bundles the bundle manager returns, and that the app is then sent back to its main screen. The
 * test switches from the installed theme to Nature and then back to History. It reads the place
 * list after each choice. The first choice goes straight to the main screen. The second shows a
 * dialog, and the main screen starts only after that dialog's neutral button is pressed.
 */
package uk.co.lanbetro.core.screens

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.contentthemes.ContentThemeSelectorActivity
import uk.co.lanbetro.core.updater.latestDialog
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startScreen

@RunWith(RobolectricTestRunner::class)
class ContentThemeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the place bundle IDs again on every call, so each assertion sees the theme applied by
     * the most recent tap.
     */
    private fun places() = LanbeTroBundleManager.getBundles(app, PageBundle.CONTAINER, "place", PageBundle::class.java)
        .map { it.bundleId }

    @Test
    fun choosingAContentThemeChangesThePlacesShown() {
        TestContent.install()
        assertTrue(places().contains("place-oak"))
        // Settings opens the selector with no extras.
        val selector = startScreen(Intent(app, ContentThemeSelectorActivity::class.java))
        // Runs the queued main-looper work so that the selector's rows exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = views(selector.window.decorView, R.id.txt_theme_name)
        assertEquals(listOf("History", "Nature"), rows.map { (it as android.widget.TextView).text.toString() })

        (rows[1].parent.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, nextAppScreen()!!.component!!.className)
        assertFalse(places().contains("place-oak"))
        assertTrue(places().contains("place-eye"))

        // Changing the theme again says so before the app restarts.
        val again = startScreen(Intent(app, ContentThemeSelectorActivity::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        (views(again.window.decorView, R.id.txt_theme_name)[0].parent.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = latestDialog()!!
        assertEquals("Now showing History", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, nextAppScreen()!!.component!!.className)
        assertTrue(places().contains("place-oak"))
    }
}
