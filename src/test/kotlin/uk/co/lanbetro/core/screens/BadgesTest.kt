package uk.co.lanbetro.core.screens

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.GridView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.BadgesBundle
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.badges.BadgeGroupsResetActivity
import uk.co.lanbetro.core.modules.badges.BadgesActivity
import uk.co.lanbetro.core.updater.latestDialog
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.updater.visibleText
import uk.co.lanbetro.core.utils.handleUrl

@RunWith(RobolectricTestRunner::class)
class BadgesTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        TestContent.install()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run_done", true).commit()
    }

    @After
    fun tearDown() = TestContent.resetTheme()

    /** Opens wt://badges as a link in a page does: the app's main screen shows the badges module. */
    private fun openBadges(): MainActivity {
        // A plain activity stands in as the page that handles the link, and handleUrl is expected
        // to report the link as handled.
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(handleUrl(page, false, "wt://badges", null, null))
        // The cast fails the test if the link started any screen other than the main one.
        return startScreen(nextAppScreen()!!).also { idle() } as MainActivity
    }

    /**
     * first throws when no group has the given id, so the test fails at once.
     */
    private fun group(id: String) = (LanbeTroBundleManager.getSingletonBundle(app, "BadgeGroups", BadgesBundle::class.java) as BadgesBundle)
        .badgeGroups.first { it.id == id }

    @Test
    fun badgeGroupsGridOpensOneGroupsBadges() {
        val grid = openBadges().findViewById<GridView>(R.id.badges_grid)
        assertEquals(2, grid.adapter.count)

        // The first cell is the river group, whose id is passed as BADGE_ID.
        shadowOf(grid).performItemClick(0)
        val badges = nextAppScreen()!!
        assertEquals(BadgesActivity::class.java.name, badges.component!!.className)
        assertEquals("river", badges.getStringExtra("BADGE_ID"))
        val text = visibleText(startScreen(badges).also { idle() }.window.decorView)
        // The text doubles as the failure message; London Eye present and Old Oak absent shows
        // that only the chosen group's badges are listed.
        assertTrue(text, text.contains("London Eye") && !text.contains("Old Oak"))
    }

    @Test
    fun badgeResetClearsTheChosenGroup() {
        // With no badges yet there is nothing to reset.
        shadowOf(openBadges()).clickMenuItem(R.id.action_reset_badge_groups)
        // With no badges, the menu item shows a dialog and starts no reset screen.
        assertEquals("You have no badges to reset", shadowOf(latestDialog()!!).message.toString())
        assertEquals(null, nextAppScreen())

        val checkIns = CheckInManager(app)
        // Awarding for place-eye puts one badge into the river group.
        checkIns.awardUserBadgeForPlace(LanbeTroBundleManager.getBundle(app, "place-eye", PageBundle.CONTAINER, null, PageBundle::class.java)!!)
        assertEquals(1, checkIns.numberOfBadgesUserHasInBadgeGroup(group("river")))

        shadowOf(openBadges()).clickMenuItem(R.id.action_reset_badge_groups)
        val reset = startScreen(nextAppScreen()!!.also { assertEquals(BadgeGroupsResetActivity::class.java.name, it.component!!.className) })
        idle()
        // The list has one row, after one badge was awarded in the river group.
        assertEquals(1, reset.findViewById<RecyclerView>(R.id.rcvList).adapter!!.itemCount)
        reset.findViewById<android.view.View>(R.id.btnReset).performClick()
        idle()

        assertEquals(0, checkIns.numberOfBadgesUserHasInBadgeGroup(group("river")))
        // After the reset a dialog is shown, and its neutral button closes the reset screen.
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(reset.isFinishing)
    }
}
