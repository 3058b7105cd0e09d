/*
 * Tests content screens opened from links or the theme: a rich content page, search, a web page
 * tab and the explore module for a trail. index writes a bundle into the bundle database, reusing
 * the database or setting it up, and search and favourites read from it. Most tests open a screen,
 * drive it through its views or the WebView's link handling, and check the intent of the next
 * screen started. The explore test follows one trail on both its map page and its list page.
 */
package uk.co.lanbetro.core.screens

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.explore.ExploreActivity
import uk.co.lanbetro.core.modules.explore.ExploreFragment
import uk.co.lanbetro.core.modules.explore.WaypointPin
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentActivity
import uk.co.lanbetro.core.modules.webpage.WebPageFragment
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.updater.visibleText

@RunWith(RobolectricTestRunner::class)
class ContentScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestContent.resetTheme()

    /** The bundle in the bundle database, as the content import puts it there. */
    private fun index(bundleId: String, type: String, title: String, content: String) {
        (BundleDatabase.getInstance() ?: BundleDatabase.setup(app)).addBundle(bundleId, type, title, null, content)
    }

    @Test
    fun richContentPageExpandsIncludesAndShortcodesTogglesFavouriteAndFollowsLinks() {
        installRichContent()
        // The page's entry is indexed before it is opened, and the favourites list below reports
        // its id.
        index("page-rich", "page", "River guide", "River guide")
        val page = openLink("wt://page/rich")
        assertEquals("River guide", page.title.toString())
        val webView = page.findViewById<WebView>(R.id.wv_rich_content)
        // This is the HTML passed to the WebView; both included texts appear in it, so the
        // includes were expanded.
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("High tide at noon") && html.contains("Boats leave hourly"))
        // The youtube shortcode is replaced, not left in place: the embed URL is present and no
        // [youtube text remains.
        assertTrue(html, html.contains("https://www.youtube.com/embed/abc123") && !html.contains("[youtube"))

        // Favourite, toggled from the page and back.
        val favourites = { BundleDatabase.getInstance()!!.queryAllFavourites().map { it.id } }
        // tapLink is expected to return true for a handled link, and each favourites() call reads
        // the database afresh.
        assertTrue(tapLink(webView, "wt://action-toggle-favourite"))
        assertEquals(listOf("page-rich"), favourites())
        // A second toggle removes the page, leaving an empty list.
        tapLink(webView, "wt://action-toggle-favourite")
        assertEquals(listOf<String>(), favourites())

        // A place link opens the place; a page link asked to reuse the view loads in place.
        assertTrue(tapLink(webView, "wt://place/westminster"))
        val place = nextAppScreen()!!
        assertEquals(PlaceActivity::class.java.name, place.component!!.className)
        assertEquals("place-westminster", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"))
        // With ?reuseview the page loads into the same WebView, so this screen's title and loaded
        // HTML change to the welcome page.
        assertTrue(tapLink(webView, "wt://page/welcome?reuseview"))
        assertEquals("Welcome", page.title.toString())
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Three walks by the river."))
    }

    @Test
    fun searchFindsAPageByAWordOfItsText() {
        TestContent.install()
        // Two entries are indexed, and only the welcome page's text holds the word walks.
        index("page-welcome", "page", "Welcome", "<p>Three walks by the river.</p>")
        index("place-eye", "place", "London Eye", "<p>The big wheel</p>")
        val search = openLink("wt://search")
        search.findViewById<EditText>(R.id.edt_search).setText("walks")
        idle()
        val results = search.findViewById<ListView>(R.id.lst_search_results)
        // One result, and clicking it opens the page in a rich content screen with its page id.
        assertEquals(1, results.adapter.count)
        results.performItemClick(results, 0, 0)
        val opened = nextAppScreen()!!
        assertEquals(RichContentActivity::class.java.name, opened.component!!.className)
        assertEquals("page-welcome", opened.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"))
        // A word found in neither entry empties the list and shows the empty message.
        search.findViewById<EditText>(R.id.edt_search).setText("zebra")
        idle()
        assertEquals(0, results.adapter.count)
        assertEquals(View.VISIBLE, search.findViewById<TextView>(R.id.txt_search_empty).visibility)
    }

    @Test
    fun webPageTabShowsItsPage() {
        TestContent.install()
        // The web tab comes first, and the checks below expect the main screen to open showing its
        // page with the config's title and URL.
        TestContent.setTheme("tabs" to JSONArray(listOf(
            JSONObject(mapOf("module" to "web", "title" to "app.tab.map", "icon" to "ui_tabbar_icon_map",
                "config" to JSONObject(mapOf("url" to "https://example.org/visit", "title" to "Visit us")))),
            JSONObject(mapOf("module" to "settings", "title" to "app.tab.settings", "icon" to "ui_tabbar_icon_settings")))))
        // The tab bar reads the theme's text, so it is given the tabs too.
        val theme = uk.co.lanbetro.core.theme.Theme.getInstance()
        // The private tree is copied into the private text field by reflection, after setTheme, so
        // the copy includes the tabs.
        val root = uk.co.lanbetro.core.theme.Theme::class.java.getDeclaredField("mRoot").apply { isAccessible = true }.get(theme)
        uk.co.lanbetro.core.theme.Theme::class.java.getDeclaredField("mJson").apply { isAccessible = true }.set(theme, root.toString())
        val main = startMain()
        assertTrue(main.supportFragmentManager.fragments.any { it is WebPageFragment })
        assertEquals("Visit us", main.title.toString())
        assertEquals("https://example.org/visit", shadowOf(main.findViewById<WebView>(R.id.wv_web_page)).lastLoadedUrl)
    }

    @Test
    fun exploreShowsTheTrailOnMapAndListAndPlaysAWaypointsAudio() {
        TestContent.install()
        TestContent.setTheme("modules.trails.use_explore" to true)
        val place = LanbeTroBundleManager.getBundle(app, "place-westminster", "PageBundles", "place", PageBundle::class.java)!!
        // Every content item of the place gets a 60000 ms media entry, so whichever one the
        // waypoint plays can be prepared.
        for (item in place.contentItems) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
            uk.co.lanbetro.core.audio.AudioPlaybackRequest.forPlace(place, item).path), ShadowMediaPlayer.MediaInfo(60000, 0))

        // Started from the trail's information screen.
        val info = openLink("wt://trail/riverside")
        info.findViewById<View>(R.id.btn_start_trail).performClick()
        idle()
        val intent = nextAppScreen()!!
        assertEquals(ExploreActivity::class.java.name, intent.component!!.className)
        val explore = startScreen(intent) as FragmentActivity
        idle()
        assertEquals("Riverside Walk", explore.title.toString())

        val map = googleMap(explore)
        // The trail is drawn as one line on the map.
        assertEquals(1, map.polylines.size)
        // Markers are matched through their WaypointPin tag's identifier, not by position.
        val westminster = map.markers.first { (it.tag as? WaypointPin)?.identifier == "place-westminster" }
        map.performMarkerClick(westminster)
        idle()
        val sheet = explore.findViewById<View>(R.id.bottom_sheet)
        assertEquals(View.VISIBLE, sheet.visibility)
        assertTrue(visibleText(sheet).contains("View info"))
        val actions = explore.findViewById<ViewGroup>(R.id.bottom_sheet_actions)
        actions.findViewById<View>(R.id.btn_play_pause).performClick()
        idle()
        // The service is the one bound through the explore fragment's bridge, and it is checked to
        // be playing this place's audio.
        val service = (explore.supportFragmentManager.fragments.first { it is ExploreFragment } as BaseFragment).audioServiceBridge.boundService!!
        assertTrue(service.isPlaying())
        assertEquals("place-westminster", service.status().request!!.bundleId)

        // Another stop replaces the sheet's content; back at the first, one info button opens its place.
        map.performMarkerClick(map.markers.first { (it.tag as? WaypointPin)?.identifier == "place-eye" })
        idle()
        assertEquals("London Eye", explore.findViewById<TextView>(R.id.bottom_sheet_title).text.toString())
        // The London Eye stop has no View info action, and its content replaced the Westminster
        // sheet's.
        assertTrue(!visibleText(sheet).contains("View info"))
        map.performMarkerClick(westminster)
        idle()
        val infoButtons = (0 until actions.childCount).map { actions.getChildAt(it) }.filter { it is android.widget.Button && it.text == "View info" }
        // There is exactly one View info button after the second visit, so returning to a stop
        // does not add its actions twice.
        assertEquals(1, infoButtons.size)
        infoButtons.single().performClick()
        val opened = nextAppScreen()!!
        assertEquals(RichContentActivity::class.java.name, opened.component!!.className)
        assertEquals("place-westminster", opened.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"))

        // The list page names the trail's stops.
        explore.findViewById<ViewPager2>(R.id.viewpager).setCurrentItem(1, false)
        idle()
        // Page 1 of the pager is the list. Its rows are joined with | and used as the failure
        // message, so a failing run shows every row's text.
        val rows = rowTexts(explore.findViewById<RecyclerView>(R.id.rcv_explore_list)).joinToString("|")
        assertTrue(rows, rows.contains("Westminster Bridge") && rows.contains("Somerset House"))
    }
}
