/*
 * Starts the app from its launcher intent and follows each screen it asks for next, read through
 * nextAppScreen. Covered are the home screen with its banner and link buttons, the onboarding
 * pages that lead to the first content update, and onboarding that skips the location page when
 * permission is already granted. The last test covers the language chosen on first start. Each
 * test installs the test content and may set preferences or permissions before starting
 * MainActivity. The class's own idle runs the main looper's pending tasks, and tearDown resets the
 * theme. The views helper at the end collects the home buttons.
 */
package uk.co.lanbetro.core.screens

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.onboarding.OnboardingActivity
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.updater.latestDialog
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.updater.visibleText

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An explicit class with the MAIN action and LAUNCHER category, as a home-screen launcher
     * sends it.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)

    @After
    fun tearDown() = TestContent.resetTheme()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun homeScreenShowsTheLinkScreenAndOpensItsItems() {
        TestContent.install()
        // Shows the banner at a height of 120; the "tabs" entry is removed from the theme.
        TestContent.setTheme("tabs" to null, "modules.home.show_banner" to true, "modules.home.banner_height" to 120)
        // With first_run_done stored, the launcher goes to the home screen. The onboarding tests
        // leave it unset.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run_done", true).commit()
        val main = startScreen(launcher) as MainActivity
        idle()

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.img_home_banner).visibility)
        assertTrue(visibleText(main.window.decorView).contains("Explore"))
        val items = views(main.window.decorView, R.id.home_button)
        // The order is layout order, as views returns it: the first button is Trails and the
        // second is London Eye.
        assertEquals(listOf("Trails", "London Eye"), items.map { it.contentDescription.toString() })

        items[1].performClick()
        val place = nextAppScreen()!!
        assertEquals(PlaceActivity::class.java.name, place.component!!.className)
        // The place button opens PlaceActivity with the page id of the London Eye place.
        assertEquals("place-eye", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"))
        // A module link without a screen of its own shows the module over the home screen.
        items[0].performClick()
        idle()
        // The trails module opens as a fragment tagged "trails" inside the main screen rather than
        // as a new screen.
        assertTrue(main.supportFragmentManager.findFragmentByTag("trails")!!.isVisible)
    }

    @Test
    fun onboardingPagesLeadToTheFirstUpdate() {
        TestContent.install()
        // A stored current language keeps the language chooser of the last test from appearing, so
        // the launcher's next screen is onboarding.
        app.getSharedPreferences("language", 0).edit().putString("current_language", "en").commit()
        startScreen(launcher)
        idle()
        val onboarding = startScreen(nextAppScreen()!!.also { assertEquals(OnboardingActivity::class.java.name, it.component!!.className) })
        idle()
        val heading = onboarding.findViewById<TextView>(R.id.txtHeading)
        val primary = onboarding.findViewById<TextView>(R.id.btnPrimary)
        assertEquals("Welcome", heading.text.toString())

        primary.performClick()
        idle()
        assertEquals("Your location", heading.text.toString())
        assertEquals("Allow", primary.text.toString())
        primary.performClick()
        idle()
        // The system asks for location and the visitor allows it.
        val request = shadowOf(onboarding).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // An IntArray of zeros gives PERMISSION_GRANTED, which is 0, for each requested
        // permission.
        onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        idle()

        val update = nextAppScreen()!!
        assertEquals(UpdaterActivity::class.java.name, update.component!!.className)
        // Onboarding ends in the updater, marked as the first update through INITIAL_UPDATE.
        assertTrue(update.getBooleanExtra("INITIAL_UPDATE", false))
    }

    @Test
    fun withLocationAllowedAndAnOptionalDownloadOnboardingGoesStraightToTheApp() {
        TestContent.install()
        TestContent.setTheme("modules.onboarding.content_download_optional" to true)
        app.getSharedPreferences("language", 0).edit().putString("current_language", "en").commit()
        // Both location permissions are granted before start, so onboarding has no location page
        // to show.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        startScreen(launcher)
        idle()
        val onboarding = startScreen(nextAppScreen()!!)
        idle()

        // The location page is left out, so the welcome page is the last.
        onboarding.findViewById<TextView>(R.id.btnPrimary).performClick()
        idle()
        assertEquals(MainActivity::class.java.name, nextAppScreen()!!.component!!.className)
        // generateSequence drains the recorded services until nextStartedService returns null. The
        // list becomes the failure message.
        val services = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertTrue(services.toString(), services.contains(LocationService::class.java.name))
    }

    @Test
    fun theLanguageChosenOnFirstStartBecomesTheAppsLanguage() {
        TestContent.install()
        startScreen(launcher)
        idle()
        // No language has been stored, so the launcher's first act is the language dialog.
        val dialog = latestDialog()!!
        assertEquals("Choose a language", shadowOf(dialog).title.toString())

        // Item 1 is Welsh, stored as "cy", after which onboarding follows.
        shadowOf(dialog).clickOnItem(1)
        idle()
        assertEquals("cy", Localiser.getCurrentLanguage())
        assertEquals(OnboardingActivity::class.java.name, nextAppScreen()!!.component!!.className)
    }
}

/** Every view with the id under the root, in layout order. */
internal fun views(root: View, id: Int): List<View> = when {
    root.id == id -> listOf(root)
    root is android.view.ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), id) }
    else -> emptyList()
}
