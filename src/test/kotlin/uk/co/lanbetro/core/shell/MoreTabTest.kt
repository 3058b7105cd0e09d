/*
 * End-to-end test of the shipped sample content. UpdaterActivity runs the CMS import against a
 * local test server. Then MainActivity opens on its More tab, and the test taps each link on the
 * More page and records what it opens. nextScreen and opens turn the queue of started activities
 * into a single name per link: an activity's simple class name, a routed fragment's class name, an
 * implicit intent's action, or null when nothing starts. Each test instance starts its own server,
 * and tearDown stops it and resets the theme.
 */
package uk.co.lanbetro.core.shell

import android.Manifest
import android.content.Intent
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContent
import uk.co.lanbetro.core.modules.updater.UpdaterActivity
import uk.co.lanbetro.core.screens.tapLink
import uk.co.lanbetro.core.screens.idle
import uk.co.lanbetro.core.updater.runScreen
import uk.co.lanbetro.core.updater.startCmsServer
import uk.co.lanbetro.core.updater.startScreen

/**
 * The shipped settings and sample content as a visitor meets them: the CMS v1 import from the
 * server replacement, then the More tab's page, whose links open every module.
 */
@RunWith(RobolectricTestRunner::class)
class MoreTabTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which tearDown
     * stops.
     */
    private val server = startCmsServer()

    @After
    fun tearDown() {
        server.stop()
        TestContent.resetTheme()
    }

    /** The next screen started, passing over permission requests. */
    private fun nextScreen(): Intent? {
        // Drains Robolectric's queue of started activities, skipping permission-request intents,
        // until a real screen turns up or the queue is empty.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") return intent
        }
    }

    /**
     * What a tap on the link shows: the screen it opens, or for a module that MainActivity routes,
     * the screen or the module that MainActivity then shows.
     */
    private fun opens(webView: WebView, url: String): String? {
        tapLink(webView, url)
        val opened = nextScreen() ?: return null
        // An intent with no component is implicit, so its action stands for it, for example
        // ACTION_VIEW for a web link or ACTION_CHOOSER for a share.
        val name = opened.component?.className ?: return opened.action
        if (name != MainActivity::class.java.name) return name.substringAfterLast('.')
        // A link routed through MainActivity is played out: MainActivity is started with the
        // routed intent, and the result is either the next activity it starts or the last fragment
        // it makes visible.
        val main = startScreen(opened) as FragmentActivity
        idle()
        nextScreen()?.let { return it.component!!.className.substringAfterLast('.') }
        return main.supportFragmentManager.fragments.last { it.isVisible }.javaClass.simpleName
    }

    @Test
    fun theMoreTabOpensEveryModule() {
        // The import must finish by handing over to MainActivity; the second element of
        // runScreen's pair is the intent it started next.
        assertEquals(MainActivity::class.java.name, runScreen(Intent(app, UpdaterActivity::class.java)).second?.component?.className)
        // Marks the first run as done, so MainActivity opens on the tabs instead of starting the
        // first-run screens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run_done", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = startScreen(Intent(app, MainActivity::class.java)) as MainActivity
        idle()
        // Tab item ids equal their positions, so id 4 is the fifth tab, More.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = 4
        idle()
        assertEquals("More", main.title.toString())
        val webView = main.findViewById<WebView>(R.id.wv_rich_content)
        val more = LanbeTroBundleManager.getBundle(app, "page-more", "PageBundles", "page", PageBundle::class.java)!!
        // Collects only single-quoted href values, in the order they appear on the page.
        val links = Regex("href='([^']+)'").findAll(File(more.pathToBundleContent, "index.html").readText()).map { it.groupValues[1] }.toList()

        // associateWith keeps link order, and a link that appears twice is recorded once.
        val shown = links.associateWith { opens(webView, it) }
        // The two logging toggles open nothing, the external web page opens as an ACTION_VIEW
        // intent, and the log share goes through a chooser.
        assertEquals(mapOf(
            "wt://search" to "SearchActivity",
            "wt://rewards" to "RewardsFragment",
            "wt://hunt/hunt1" to "TreasureHuntFragment",
            "wt://events" to "NoticeboardActivity",
            "wt://friends" to "NatureFriendsActivity",
            "wt://feedback" to "ExpertIntroActivity",
            "wt://wpcategory/places" to "WordPressCategoryActivity",
            "wt://badges" to "BadgeGroupsFragment",
            "wt://surveys" to "SurveysListActivity",
            "wt://destinations" to "DestinationSelectorFragment",
            "wt://place/place-garden" to "PlaceActivity",
            "wt://terms" to "TermsActivity",
            server.baseUrl + "/web/visiting.html" to Intent.ACTION_VIEW,
            "wt://action-logging-on" to null,
            "wt://action-share-log" to Intent.ACTION_CHOOSER,
            "wt://action-logging-off" to null), shown)
        // The last link tapped was the logging-off toggle, so its toast is the latest one.
        assertEquals("Logging off", ShadowToast.getTextOfLatestToast())

        // The garden offers its AR gallery and sound picture, and the theme's web page and
        // animation; trail places are left to GPS check-in.
        assertEquals(listOf("AR_GALLERY", "SOUND_IMAGE", "URL", "GIF"), AdditionalContent(app, "place-garden").items.map { it.type.name })
        val beacons = LanbeTroBundleManager.getBundles(app, "PageBundles", "place", PageBundle::class.java).associate { it.bundleId to it.beaconId }
        // Only one place bundle declares a beacon; every other place, including the trail places,
        // has a null beaconId.
        assertEquals(mapOf("place-garden" to "beacon-garden"), beacons.filterValues { it != null })
        // A place's audio plays in the app's own player.
        val westminster = LanbeTroBundleManager.getBundle(app, "place1", "PageBundles", "place", PageBundle::class.java)!!
        // The audio markup class is what marks a place's audio for the app's own player.
        assertTrue(File(westminster.pathToBundleContent, "index.html").readText().contains("class='nxaudio'"))
    }
}
