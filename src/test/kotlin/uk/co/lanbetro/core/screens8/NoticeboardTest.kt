package uk.co.lanbetro.core.screens8

import android.app.Activity
import android.os.Looper
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.updater.idleUntil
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

    @Test
    fun theBundledNoticeboardShowsEventsAndNews() {
        val screen = openNoticeboard()
        var text = visibleText(screen.window.decorView)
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
            assertTrue(idleUntil { visibleText(screen.window.decorView).contains("Birdwatching in the park") })
            assertTrue(!visibleText(screen.window.decorView).contains("Summer trail festival"))
        } finally {
            server.stop()
        }
    }
}
