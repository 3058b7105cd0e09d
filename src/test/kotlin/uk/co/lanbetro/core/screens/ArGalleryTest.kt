/*
 * Drives the AR photo gallery for one place from its opening dialog, through the guidance step,
 * the scanned scene and the placed photo, to the place screen that tapping the photo opens. Steps
 * that wait on the wall clock are polled with idleSecondsUntil, which moves real time and the main
 * looper forward together.
 */
package uk.co.lanbetro.core.screens

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pro.streem.ar.sceneform.AnchorNode
import pro.streem.ar.sceneform.ux.ArFragment
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.ar.ArPhotoGalleryActivity
import uk.co.lanbetro.core.modules.places.PlaceActivity
import uk.co.lanbetro.core.updater.idleUntil
import uk.co.lanbetro.core.updater.nextAppScreen

@RunWith(RobolectricTestRunner::class)
class ArGalleryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    /** The steps time themselves by the wall clock: lets it run a second at a time, for at most 10 s, until done(). */
    private fun idleSecondsUntil(done: () -> Boolean): Boolean {
        // Each round checks first, so a condition that already holds costs no waiting; one that
        // first holds after three rounds returns true at the fourth check. After ten rounds, a
        // last check decides the result.
        repeat(10) {
            if (done()) return true
            // The real sleep lets wall-clock timing advance, while idleFor runs the looper
            // callbacks due within that second.
            Thread.sleep(1000)
            looper.idleFor(Duration.ofSeconds(1))
        }
        return done()
    }

    @Test
    fun guidanceStepsLeadToThePhotosPlacedInTheScene() {
        TestContent.install()
        val place = LanbeTroBundleManager.getBundle(app, "place-westminster", PageBundle.CONTAINER, null, PageBundle::class.java)!!
        val gallery = Robolectric.buildActivity(ArPhotoGalleryActivity::class.java,
            ArPhotoGalleryActivity.createIntent(app, listOf(place))).setup().get()
        // Setup leaves a dialog up, and its positive button must be pressed before the guidance
        // view can be used.
        looper.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idleFor(Duration.ofSeconds(1))

        // The place gives a fixed start point: the visitor stands there and taps.
        val guidance = gallery.findViewById<View>(R.id.lyt_guidance)
        val description = gallery.findViewById<TextView>(R.id.txt_guidance_description)
        assertEquals("Stand at the start point, then tap here", gallery.findViewById<TextView>(R.id.txt_guidance_title).text.toString())
        assertEquals("Stand at the top of the bridge steps", description.text.toString())
        guidance.performClick()
        // The scene is added while the ground is scanned; the photos follow a countdown.
        assertTrue(idleSecondsUntil { gallery.supportFragmentManager.findFragmentById(R.id.arFragment) != null })
        val scene = (gallery.supportFragmentManager.findFragmentById(R.id.arFragment) as ArFragment).arSceneView.scene
        // Waits for the gallery's bitmaps first, then for the scene to gain children.
        assertTrue(idleUntil { gallery.cachedBitmaps != null })
        assertTrue(idleSecondsUntil { scene.children.isNotEmpty() })

        val photos = scene.children.filterIsInstance<AnchorNode>()
        // One anchor holding one child: the place puts a single photo into the scene.
        assertEquals(1, photos.size)
        assertEquals(1, photos[0].children.size)
        assertTrue(idleSecondsUntil { description.text.toString() == "Look around you to see the photos." })

        // Tapping the anchor opens the place screen, with the place's bundle id as its page id.
        photos[0].performTap()
        val placeScreen = nextAppScreen()!!
        assertEquals(PlaceActivity::class.java.name, placeScreen.component!!.className)
        assertEquals("place-westminster", placeScreen.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"))
    }
}
