/*
 * Exercises the map screens under Robolectric by following app links and pressing toolbar buttons,
 * markers, list items and dialog buttons. It then reads the resulting markers, polylines, tile
 * overlays, dialogs and next started screens. Every test installs the test content first, and
 * several change theme settings or the static last known location. tearDown clears both after each
 * test. The offline-tile and rotation tests also call OfflineTiles and MapRotationHelper directly
 * against the map taken from the main screen.
 */
package uk.co.lanbetro.core.screens

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileProvider
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.app.BaseApplication
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.mapping.LocationDebugActivity
import uk.co.lanbetro.core.modules.mapping.MapRotationHelper
import uk.co.lanbetro.core.modules.mapping.MapRotationListener
import uk.co.lanbetro.core.modules.mapping.OfflineTiles
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.modules.rewards.RewardsActivity
import uk.co.lanbetro.core.updater.idleUntil
import uk.co.lanbetro.core.updater.nextAppScreen
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.updater.visibleText

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        TestContent.resetTheme()
        BaseApplication.mLastKnownLocation = null
    }

    /** A tap on the option of the toolbar's pop-out with this label. */
    private fun tapOption(root: View, label: String) {
        // Searches depth first for the first TextView whose text exactly equals the label. If no
        // view matches, the !! below throws.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var view = find(root)!!
        // The matching text may not be clickable itself, so this climbs through parents until one
        // has a click listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    @Test
    fun allPlacesMapShowsPinsFiltersByTagAndOffersOfflineTiles() {
        TestContent.install()
        // Turns on the toolbar filter, which the test reaches by pressing btn_toolbar_3.
        TestContent.setTheme("modules.map.toolbar" to JSONObject("""{"filter": true}"""))
        val main = startMain(followLink("wt://map"))
        val map = googleMap(main)
        idle()
        // Compares sets, so the order in which the map adds its markers does not matter.
        assertEquals(setOf("Westminster Bridge", "London Eye", "Somerset House", "Old Oak"), map.markers.map { it.title }.toSet())

        // Toolbar: gps, layers and filter. The filter keeps the places of the tags chosen.
        val toolbar = main.findViewById<View>(R.id.lyt_toolbar)
        assertEquals(View.VISIBLE, toolbar.visibility)
        main.findViewById<View>(R.id.btn_toolbar_3).performClick()
        idle()
        val filter = shownDialog() as AlertDialog
        val labels = (0 until filter.listView.adapter.count).map { filter.listView.adapter.getItem(it).toString() }
        // Every tag starts chosen; River is unchosen.
        assertEquals(listOf("Oak", "River"), labels)
        // Toggles River off, leaving only Oak chosen. The positive button applies the choice,
        // after which only the Oak-tagged place keeps a pin.
        filter.listView.performItemClick(null, labels.indexOf("River"), 0)
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Old Oak"), googleMap(main).markers.map { it.title })

        // Layers: offline tiles, copied from the app's assets, shown over an empty base map.
        main.findViewById<View>(R.id.btn_toolbar_2).performClick()
        idle()
        tapOption(main.window.decorView, "Offline")
        // The overlay may not exist after a single idle, so the test polls until one appears.
        assertTrue(idleUntil { googleMap(main).tileOverlays.isNotEmpty() })
        val tiles = googleMap(main).tileOverlays.single()
        assertEquals(GoogleMap.MAP_TYPE_NONE, googleMap(main).mapType)
        assertTrue(tiles.isVisible)
        // The sample's zoom-14 tile over Westminster (its TMS row 10935), and no tile outside it.
        assertNotSame(TileProvider.NO_TILE, tiles.tileProvider.getTile(8185, 5448, 14))
        // A tile outside the sample may come back as null or as NO_TILE, and either counts as
        // absent.
        assertTrue(tiles.tileProvider.getTile(0, 0, 14).let { it == null || it === TileProvider.NO_TILE })

        // The location debug screen, with the place a GPS fix here would trigger.
        main.findViewById<View>(R.id.btnLocationDebug).performClick()
        // The button only requests the debug screen, so the test checks the requested class and
        // then starts that screen itself.
        val debug = startScreen(nextAppScreen()!!.also { assertEquals(LocationDebugActivity::class.java.name, it.component!!.className) })
        idle()
        // The fix is set after the debug screen opens and before Update is pressed, so that Update
        // reads this location.
        BaseApplication.mLastKnownLocation = Location("gps").apply { latitude = 51.5034; longitude = -0.1197 }
        debug.findViewById<View>(R.id.btnUpdate).performClick()
        val text = visibleText(debug.window.decorView)
        // The screen text is passed as the assertion message, so a failure shows what the screen
        // held.
        assertTrue(text, text.contains("London Eye, ") && text.contains("This place would trigger") && text.contains("Should show notification"))
    }

    @Test
    fun onePlaceMapShowsThatPlace() {
        TestContent.install()
        // Opened from the place page's menu: "Show on map".
        val page = openLink("wt://place/eye")
        // Invokes the menu item through the activity's shadow, with no real toolbar tap.
        org.robolectric.Shadows.shadowOf(page).clickMenuItem(R.id.action_place_menu)
        val menu = shownDialog() as AlertDialog
        assertEquals(listOf("Show on map", "Directions"), (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() })
        // Position 0 is Show on map, according to the labels asserted above.
        menu.listView.performItemClick(null, 0, 0)
        idle()
        val map = startScreen(nextAppScreen()!!.also { assertEquals(OnlineMapActivity::class.java.name, it.component!!.className) }) as FragmentActivity
        idle()
        val markers = googleMap(map).markers
        assertEquals(listOf("London Eye"), markers.map { it.title })
        // The camera must be centred on the place to within 0.0001 degrees of latitude.
        assertEquals(51.5033, googleMap(map).cameraPosition.target.latitude, 0.0001)
        googleMap(map).performMarkerClick(markers.single())
        idle()
        // Its callout, tapped, opens the place.
        val callout = shownDialog()!!.window!!.decorView
        assertTrue(visibleText(callout).contains("London Eye"))
        // The title is not clickable itself, so the tap goes to its nearest ancestor that has a
        // click listener, as in tapOption.
        callout.findViewById<View>(R.id.title).let { var v: View = it; while (!v.hasOnClickListeners()) v = v.parent as View; v.performClick() }
        val place = nextAppScreen()!!
        assertEquals(PlaceActivity::class.java.name, place.component!!.className)
        // The place screen receives the full bundle ID place-eye, not the link's short form eye.
        assertEquals("place-eye", place.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"))
    }

    @Test
    fun trailMapShowsTrackAndListAndChecksInToCompletionWithItsReward() {
        TestContent.install()
        // Skips the trail info screen so the link opens the map directly, and enables the list
        // button used below.
        TestContent.setTheme("modules.trails.show_info_screen" to false, "modules.map.trail_show_list" to true)
        val manager = TrailCompletionManager(app)
        // Two of the trail's stops are checked in beforehand, so one check-in at Somerset House is
        // all that remains.
        manager.startTrail("trail-riverside")
        manager.storeTrailCheckin("place-westminster", "trail-riverside")
        manager.storeTrailCheckin("place-eye", "trail-riverside")
        // The visitor stands at Somerset House, the last stop.
        feedLocation(51.5110, -0.1175)

        val screen = openLink("wt://trail/riverside") as FragmentActivity
        assertEquals(OnlineMapActivity::class.java.name, screen.javaClass.name)
        val map = googleMap(screen)
        idle()
        // Expects a single polyline for the track, made of five points.
        assertEquals(5, map.polylines.single().points.size)
        // Waypoint markers are picked out by their z-index of 1001. Four are expected, and index 3
        // is used below as the last stop.
        val waypoints = map.markers.filter { it.zIndex == 1001f }
        assertEquals(4, waypoints.size)

        // The list of waypoints and places, in place of the map, and back.
        screen.findViewById<View>(R.id.btn_show_list).performClick()
        idle()
        val list = screen.findViewById<RecyclerView>(R.id.rv_waypoint_place_list)
        assertEquals(View.VISIBLE, list.visibility)
        assertTrue(list.adapter!!.itemCount >= 5)
        screen.findViewById<View>(R.id.btn_show_map).performClick()
        idle()
        assertEquals(View.GONE, list.visibility)

        // The last waypoint offers check-in here; checking in completes the trail, with its reward.
        map.performMarkerClick(waypoints[3])
        // The test polls until the dialog's positive button is visible, since the dialog may be
        // shown before that button is.
        assertTrue(idleUntil { (shownDialog() as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.visibility == View.VISIBLE })
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        val done = visibleText(shownDialog()!!.window!!.decorView)
        assertTrue(done, done.contains("You have completed the trail and unlocked a reward."))
        // Checking in at the last stop leaves no active trail.
        assertEquals(null, manager.activeTrail())
        // The second positive press, made on the completion dialog, opens the rewards screen.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(RewardsActivity::class.java.name, nextAppScreen()!!.component!!.className)
    }

    @Test
    fun filterOffersTrailsWhenTheMapShowsThem() {
        TestContent.install()
        // With all trails shown on the map, the filter gains a Trails entry after the tags.
        TestContent.setTheme("modules.map.toolbar" to JSONObject("""{"filter": true}"""), "modules.map.map_show_all_trails" to true)
        val main = startMain(followLink("wt://map"))
        idle()
        main.findViewById<View>(R.id.btn_toolbar_3).performClick()
        idle()
        val filter = shownDialog() as AlertDialog
        val labels = (0 until filter.listView.adapter.count).map { filter.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("Oak", "River", "Trails"), labels)
    }

    @Test
    fun mapRotationStartsOnceLocationIsAllowed() {
        TestContent.install()
        val map = googleMap(startMain(followLink("wt://map")))
        // The too-far callback does nothing, because the test checks only whether updating starts.
        val helper = MapRotationHelper(map, app, object : MapRotationListener {
            override fun rotationDisabledAsUserTooFarAway() {}
        })
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // startUpdating must return false while both location permissions are denied and true once
        // they are granted. stopUpdating then ends the updates that the second call started.
        org.robolectric.Shadows.shadowOf(app).denyPermissions(*permissions)
        assertFalse(helper.startUpdating())
        org.robolectric.Shadows.shadowOf(app).grantPermissions(*permissions)
        assertTrue(helper.startUpdating())
        helper.stopUpdating()
    }

    @Test
    fun sharedLocationLinkKeepsADecimalPointInAnyLocale() {
        TestContent.install()
        TestContent.setTheme("modules.map.toolbar" to JSONObject("""{"filter": true}"""))
        // Gives the share option a fix to offer. The option is then found by its label, which is
        // formatted with six decimals.
        BaseApplication.mLastKnownLocation = Location("gps").apply { latitude = 51.5034; longitude = -0.1197 }
        val main = startMain(followLink("wt://map"))
        idle()
        val locale = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            main.findViewById<View>(R.id.btn_toolbar_1).performClick()
            idle()
            // This formats under the German default, so the label reads 51,503400, -0,119700. It
            // has to match the label that the screen built under the same locale.
            tapOption(main.window.decorView, String.format("%.6f, %.6f", 51.5034, -0.1197))
        } finally {
            // The default locale is global to the JVM, so it is restored even if the tap throws.
            Locale.setDefault(locale)
        }
        val shadowApp = org.robolectric.Shadows.shadowOf(app)
        // Skips earlier started screens until the share chooser is reached. first throws if no
        // chooser intent was started.
        val chooser = generateSequence { shadowApp.nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link keeps decimal points despite the German locale, and the comma between latitude
        // and longitude is URL-encoded as %2C.
        assertTrue(text, text.contains("query=51.503400%2C-0.119700"))
    }

    @Test
    fun offlineTilesShownTwiceWhileCopyingAddOneOverlayThatHides() {
        TestContent.install()
        val map = googleMap(startMain(followLink("wt://map")))
        // Counts the overlays already on the map so that only the ones added by this test are
        // judged.
        val before = map.tileOverlays.size
        val tiles = OfflineTiles()
        tiles.showTiles(app, map)
        // The second call comes before the first copy has finished, which is the case under test.
        tiles.showTiles(app, map)
        assertTrue(idleUntil { map.tileOverlays.size > before })
        // The second copy takes about as long as the first.
        Thread.sleep(500)
        idle()
        tiles.hideTiles()
        // Across both calls exactly one overlay was added. hideTiles leaves it on the map but
        // makes it invisible.
        assertEquals(before + 1, map.tileOverlays.size)
        assertFalse(map.tileOverlays.drop(before).any { it.isVisible })
    }
}
