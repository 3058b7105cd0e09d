/*
 * Checks the noticeboard under Robolectric, first with the content bundled in the app and then
 * with content from a local CMS test server. openNoticeboard installs the test content and follows
 * the events link from a plain activity. It then starts the screen that the link requested and
 * idles the looper. The tab layout switches between the first tab, with the festival event, and
 * the second tab, with the news items. The server test stops its server in a finally block.
 */
package uk.co.lanbetro.core.screens

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.updater.idleUntil
import uk.co.lanbetro.core.updater.latestDialog
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startCmsServer
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.updater.visibleText
import uk.co.lanbetro.core.utils.handleUrl

@RunWith(RobolectricTestRunner::class)
class NoticeboardTest {

    @After
    fun tearDown() = TestContent.resetTheme()

    private fun openNoticeboard(): Activity {
        TestContent.install()
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(handleUrl(page, true, "wt://events", null, null))
        return startScreen(nextAppScreen()!!).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Taps a row with real touch events at its centre, sending the up event 50 ms after the down.
     * This lets the list's own touch handling decide the tap.
     */
    private fun tapRow(list: RecyclerView, position: Int) {
        // getChildAt counts laid-out children, so position refers to the rows on screen, not to
        // adapter positions.
        val row = list.getChildAt(position)
        // For example, a row at x 0 with width 1080 is tapped at x 540.
        val x = row.x + row.width / 2f
        val y = row.y + row.height / 2f
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theBundledNoticeboardShowsEventsAndNews() {
        val screen = openNoticeboard()
        var text = visibleText(screen.window.decorView)
        // The first tab lists the festival but not the news item.
        assertTrue(text, text.contains("Summer trail festival") && !text.contains("New nature trail open"))

        screen.findViewById<TabLayout>(R.id.tabs_type_selector).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        text = visibleText(screen.window.decorView)
        assertTrue(text, text.contains("New nature trail open") && !text.contains("Summer trail festival"))
    }

    @Test
    fun theServersNoticeboardReplacesTheBundledOne() {
        val server = startCmsServer()
        try {
            val screen = openNoticeboard()
            // Server content may not show after one idle, so the test polls until it does. It then
            // checks that the bundled event is gone.
            assertTrue(idleUntil { visibleText(screen.window.decorView).contains("Birdwatching in the park") })
            assertTrue(!visibleText(screen.window.decorView).contains("Summer trail festival"))

            // A news item links to a trail this app does not have yet: the visitor is offered an update.
            screen.findViewById<TabLayout>(R.id.tabs_type_selector).getTabAt(1)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            tapRow(screen.findViewById(R.id.rcv_noticeboard_items), 0)
            val dialog = latestDialog()!!
            assertEquals("Update the app's content to see this.", shadowOf(dialog).message.toString())
            // The neutral button leads to the updater screen.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(UpdaterActivity::class.java.name, nextAppScreen()!!.component!!.className)
        } finally {
            // Runs even when an assertion fails, so the server does not outlive the test.
            server.stop()
        }
    }
}
