package uk.co.lanbetro.core.screens

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestApp
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.app.BaseApplication
import uk.co.lanbetro.core.utils.buildIntentFromUrl
import java.net.URI
import org.robolectric.Robolectric
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.destinatorselector.TrailsDiamondAdapter
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.destinatorselector.DestinationSelectorFragment
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.places.PlacesListActivity
import uk.co.lanbetro.core.modules.trails.TrailActivity
import uk.co.lanbetro.core.modules.trails.TrailInfoActivity
import uk.co.lanbetro.core.modules.trails.TrailsListActivity
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startScreen

@RunWith(RobolectricTestRunner::class)
class PlacesTrailsTest {
    /**
     * The Robolectric application, used as the context for bundle lookups and for each
     * TrailCompletionManager created here.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Theme overrides and BaseApplication.mLastKnownLocation are static and outlive a test.
     * Without this reset a later test would see another's sort options, sync sections or
     * nearest-first order.
     */
    @After
    fun tearDown() {
        TestContent.resetTheme()
        BaseApplication.mLastKnownLocation = null
    }

    /**
     * Reads every row of the adapter, not just the rows laid out. Each item is cast to PageBundle,
     * so a list holding anything else fails with a ClassCastException.
     */
    private fun titles(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as PageBundle).title }

    @Test
    fun placesListSortsFiltersByTagOrSectionAndOpensAPlace() {
        installRichContent()
        // Partial sync declares one section, id north, named North. The section filter dialog
        // offers it as its first item.
        TestContent.setTheme("modules.places.sort_by" to JSONArray(listOf("abc", "route")), "modules.partial_sync.enabled" to true,
            "modules.partial_sync.section_ids" to JSONArray(listOf("north")), "modules.partial_sync.section_names" to JSONArray(listOf("North")))
        val places = openLink("wt://places")
        assertEquals("Places", places.title.toString())
        val list = places.findViewById<ListView>(R.id.elementList)
        // The first order is alphabetical. Clicking the sort item then changes it, so the same
        // ListView is re-sorted in place and the old reference still shows the new order.
        assertEquals(listOf("London Eye", "Old Oak", "Somerset House", "Westminster Bridge"), titles(list))
        shadowOf(places).clickMenuItem(R.id.action_sort_abc)
        assertEquals(listOf("Westminster Bridge", "London Eye", "Somerset House", "Old Oak"), titles(list))

        // The section filter keeps the section's places, in the order chosen, under its name.
        shadowOf(places).clickMenuItem(R.id.action_section_filter)
        (shownDialog() as android.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // The filter choice takes effect on the main looper, so the list and title are read only
        // after idle.
        idle()
        // Only London Eye is left, as place-eye is the rich content's place in section north.
        assertEquals(listOf("London Eye"), titles(list))
        assertEquals("North", places.title.toString())

        // A row opens its place's page, with the place menu.
        list.performItemClick(list, 0, 0)
        // The row tap starts a new screen rather than changing this one. The !! fails the test if
        // nothing was started.
        val opened = nextAppScreen()!!
        assertEquals(PlaceActivity::class.java.name, opened.component!!.className)
        // The page id travels as a string extra under this fully qualified key, which
        // PlaceActivity must read to load the right page.
        assertEquals("place-eye", opened.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"))
        // startScreen runs the captured intent, and idle lets the page load before its title and
        // menu are read.
        val place = startScreen(opened).also { idle() }
        assertEquals("London Eye", place.title.toString())
        assertTrue(shadowOf(place).optionsMenu.findItem(R.id.action_place_menu).isVisible)
    }

    @Test
    fun placesListIsNearestFirstWithDistancesOnceTheLocationIsKnown() {
        TestContent.install()
        // The app has a fix from the visitor standing at Somerset House.
        feedLocation(51.5110, -0.1175)
        // The same fix is fed again once MainActivity is running, so a location arrives after
        // start-up as well as before it.
        startMain()
        feedLocation(51.5110, -0.1175)
        val places = openLink("wt://places")
        val list = places.findViewById<ListView>(R.id.elementList)
        // Somerset House is at the fed position, so it comes first.
        assertEquals(listOf("Somerset House", "London Eye", "Old Oak", "Westminster Bridge"), titles(list))
        // getView with a null convertView builds a fresh row, so the distance label's visibility
        // reflects the adapter's choice for a known location.
        val first = list.adapter.getView(0, null, list).findViewById<TextView>(R.id.txt_place_distance)
        assertEquals(View.VISIBLE, first.visibility)
        // Then A to Z.
        shadowOf(places).clickMenuItem(R.id.action_sort_distance)
        assertEquals(listOf("London Eye", "Old Oak", "Somerset House", "Westminster Bridge"), titles(list))
    }

    @Test
    fun tagsListOpensThePlacesOfATag() {
        TestContent.install()
        val main = startMain()
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Selecting the item with id 2 and idling lets MainActivity show the tags list that the
        // next lines read.
        tabs.selectedItemId = 2
        idle()
        val tags = main.findViewById<RecyclerView>(R.id.rcvTagsList)
        val rows = rowTexts(tags)
        // Each row's text starts with its tag name: two tags, Oak then River. The row texts are
        // the failure message.
        assertTrue(rows.toString(), rows.size == 2 && rows[0].startsWith("Oak") && rows[1].startsWith("River"))
        tapRow(tags, 1)
        // The tags list starts its screen from MainActivity, so the intent is read from that
        // activity's shadow.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(PlacesListActivity::class.java.name, opened.component!!.className)
        val places = startScreen(opened).also { idle() }
        assertEquals("River", places.title.toString())
        // The River tag holds three of the four sample places. Old Oak is left out.
        assertEquals(listOf("London Eye", "Somerset House", "Westminster Bridge"), titles(places.findViewById(R.id.elementList)))
    }

    @Test
    fun trailCardsAndTrailsListOpenTheirTrails() {
        TestContent.install()
        // With the default theme the trails link opens the card screen with a RecyclerView.
        val cards = openLink("wt://trails")
        val list = cards.findViewById<RecyclerView>(R.id.rcvTrailsList)
        val rows = rowTexts(list)
        assertTrue(rows.toString(), rows.size == 2 && rows[0].contains("Oak Trail") && rows[1].contains("Riverside Walk"))
        tapRow(list, 1)
        val opened = nextAppScreen()!!
        assertEquals(TrailActivity::class.java.name, opened.component!!.className)
        // The trail screen takes its trail by the TRAIL_ID extra, here the riverside trail's
        // bundle id.
        assertEquals("trail-riverside", opened.getStringExtra("TRAIL_ID"))
        val info = startScreen(opened).also { idle() }
        assertEquals("Riverside Walk", info.findViewById<TextView>(R.id.txt_trail_title).text.toString())

        // The map of every trail's start.
        shadowOf(cards).clickMenuItem(R.id.action_show_map)
        // The map item opens the map with only the route start pins, flagged by this boolean
        // extra.
        assertTrue(nextAppScreen()!!.getBooleanExtra("ONLY_SHOW_ROUTE_START_PINS_EXTRA", false))

        // Every card style shows the trails.
        for (type in listOf("simple", "icon_border", "icon", "three", "diamond", "split", "split_detail")) {
            // Each style is set before the link is reopened, so each pass builds a fresh screen.
            // Only the row count and one title are checked, so each style may lay out its text as
            // it likes.
            TestContent.setTheme("modules.trails.card_type" to type)
            val styled = rowTexts(openLink("wt://trails").findViewById(R.id.rcvTrailsList))
            assertTrue("$type: $styled", styled.size == 2 && styled.any { it.contains("Riverside Walk") })
        }

        // Without cards the trails link opens the plain list.
        TestContent.setTheme("modules.trails.use_cards" to false)
        val plain = openLink("wt://trails")
        // The class of the opened activity itself is compared, not an intent.
        assertEquals(TrailsListActivity::class.java.name, plain.javaClass.name)
        // The plain list is checked by the text visible anywhere in its window.
        assertTrue(uk.co.lanbetro.core.updater.visibleText(plain.window.decorView).contains("Riverside Walk"))
    }

    @Test
    fun aRecycledDiamondCardDropsTheLastTrailsColours() {
        TestContent.install()
        TestContent.setTheme("sections.river.trail_color" to "#1E50A0", "sections.river.waypoint_font_color" to "#00FF00")
        // Bundles are loaded directly, riverside first. Position 0 carries the river section's
        // colours, and position 1 the oak trail, which the assertions expect without them.
        val trails = listOf("trail-riverside", "trail-oak").map { LanbeTroBundleManager.getBundle(app, it, TrailBundle.CONTAINER, null, TrailBundle::class.java)!! }
        val adapter = TrailsDiamondAdapter(trails)
        // One holder, made once with a throwaway parent, is bound twice, as a RecyclerView does
        // when it recycles a row.
        val holder = adapter.onCreateViewHolder(android.widget.FrameLayout(app), 0)
        // The text colour before any bind is the layout's default. A trail without a font colour
        // must restore it.
        val plain = holder.distance.currentTextColor
        adapter.onBindViewHolder(holder, 0)
        // The river section's waypoint_font_color, #00FF00, equals Color.GREEN.
        assertEquals(android.graphics.Color.GREEN, holder.distance.currentTextColor)
        adapter.onBindViewHolder(holder, 1)
        // Rebinding to trail-oak must set the diamond to white and both texts back to the default
        // rather than keep riverside's colours.
        assertEquals(listOf(android.graphics.Color.WHITE, plain, plain), listOf(holder.diamond.diamondColor, holder.distance.currentTextColor, holder.time.currentTextColor))
    }

    @Test
    fun destinationSelectorShowsADestinationAndOpensItsTrail() {
        TestContent.install()
        // The river destination's page: a place tagged with the group and DestinationInfoPlace.
        val dir = File(LanbeTroBundleManager.rootBundlesPath(app), "PageBundles/place-riverinfo/en").apply { mkdirs() }
        File(dir, "metadata.json").writeText("""{"title": "The river", "version": 1, "order": 9, "type": "place", "latitude": 51.502, "longitude": -0.121,
            "triggerRadius": 50, "pinName": "pin-river", "hasBadge": false, "pinOnly": true,
            "badgeGroups": ["river", "DestinationInfoPlace"]}""")
        // Bundles are cached, so the cache is cleared for the new page to be read.
        LanbeTroBundleManager.clearCache()
        TestContent.setTheme("modules.destinations.header_default_text" to "Choose a destination",
            "modules.destinations.action_button_destination" to "See trails", "modules.destinations.action_button_default" to "Explore",
            "modules.destinations.default_page_bundle" to "page-welcome")
        // followLink gives the intent the destinations link starts, and MainActivity is started
        // with it.
        val main = startMain(followLink("wt://destinations"))
        assertTrue(main.supportFragmentManager.fragments.any { it is DestinationSelectorFragment && it.isVisible })
        val title = main.findViewById<TextView>(R.id.txtSelectedContentTitle)
        assertEquals("Choose a destination", title.text.toString())
        // googleMap waits for the map to be ready before markers are read.
        val map = googleMap(main)
        idle()
        // single() requires exactly one pin on the map, the river destination's.
        val pin = map.markers.single()
        map.performMarkerClick(pin)
        assertEquals("The river", title.text.toString())
        val button = main.findViewById<Button>(R.id.btnActionButton)
        assertEquals("See trails", button.text.toString())
        // The action button opens the trail info of the selected destination, here the riverside
        // trail.
        button.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(TrailInfoActivity::class.java.name, opened.component!!.className)
        assertEquals("trail-riverside", opened.getStringExtra("EXTRA_TRAIL_BUNDLE_ID"))
    }

    @Test
    fun trailInfoStartsResetsAndShowsItsPdf() {
        installRichContent()
        TestApp.bindAudioService()
        // The screen is built from its link's intent and kept as a controller, so it can later be
        // paused and resumed.
        val screen = Robolectric.buildActivity(TrailInfoActivity::class.java,
            buildIntentFromUrl(app, URI.create("wt://trail/riverside"), null)).setup()
        val info = screen.get()
        idle()
        assertEquals("Riverside Walk", info.findViewById<TextView>(R.id.txt_trail_title).text.toString())
        val start = info.findViewById<Button>(R.id.btn_start_trail)
        val reset = info.findViewById<Button>(R.id.btn_reset_trail)
        assertEquals("Start trail", start.text.toString())
        // Reset stays hidden while no trail is active.
        assertEquals(View.GONE, reset.visibility)

        shadowOf(info).clickMenuItem(R.id.action_show_pdf)
        // The PDF opens through an external ACTION_VIEW intent, read from the application's
        // shadow.
        val pdf = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertEquals("application/pdf", pdf.type)

        // Start: the trail starts on its map.
        start.performClick()
        idle()
        val map = nextAppScreen()!!
        assertEquals(OnlineMapActivity::class.java.name, map.component!!.className)
        assertEquals("trail-riverside", map.getStringExtra("ROUTE_BUNDLE_ID_EXTRA"))
        // Starting records the trail as active, and TrailCompletionManager reads it back.
        assertEquals("trail-riverside", TrailCompletionManager(app).activeTrail())
        // The label is checked after a pause and resume, the lifecycle path by which the screen
        // comes back from the map.
        screen.pause().resume()
        idle()
        assertEquals("Continue trail", start.text.toString())

        // Reset, confirmed, stops the trail.
        assertEquals(View.VISIBLE, reset.visibility)
        reset.performClick()
        // The reset asks for confirmation, and the positive button gives it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertNull(TrailCompletionManager(app).activeTrail())
        assertEquals("Start trail", start.text.toString())
    }

    @Test
    fun trailInfoInTrailColoursOpensForATrailWithOnlyAPrimaryColour() {
        TestContent.install()
        val meta = File(LanbeTroBundleManager.rootBundlesPath(app), "Trails/trail-riverside/en/metadata.json")
        // Removes the secondaryColor entry from the JSON text. replace changes nothing if the
        // file's spacing differs, so the test relies on this exact text.
        meta.writeText(meta.readText().replace(", \"secondaryColor\": \"#FFFFFF\"", ""))
        TestContent.setTheme("modules.trails.use_trail_color_on_info_screen" to true)
        val info = openLink("wt://trail/riverside")
        // The screen opens with its title although the trail has only a primary colour.
        assertEquals("Riverside Walk", info.findViewById<TextView>(R.id.txt_trail_title).text.toString())
    }

    @Test
    fun aProtectedTrailOpensOnlyWithItsPassword() {
        TestContent.install()
        // The oak trail is password protected, so Start shows a prompt instead of opening the map.
        val info = openLink("wt://trail/oak")
        info.findViewById<Button>(R.id.btn_start_trail).performClick()
        idle()
        fun answer(password: String) {
            val prompt = shownDialog() as androidx.appcompat.app.AlertDialog
            // Searches the dialog's view tree depth first and returns the first EditText, or null
            // if there is none.
            fun field(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
            field(prompt.window!!.decorView)!!.setText(password)
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // A wrong password is refused and asked for again.
        answer("pine")
        // After a wrong answer no map is opened, no trail becomes active, and the prompt shows
        // again with the refusal.
        assertNull(nextAppScreen())
        assertNull(TrailCompletionManager(app).activeTrail())
        assertTrue(uk.co.lanbetro.core.updater.visibleText(shownDialog()!!.window!!.decorView).contains("That password is not right."))
        answer("oak")
        // The right password opens trail-oak's map.
        assertEquals("trail-oak", nextAppScreen()!!.getStringExtra("ROUTE_BUNDLE_ID_EXTRA"))
    }
}
