package uk.co.lanbetro.core.screens8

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

    @Test
    fun guidanceStepsLeadToThePhotosPlacedInTheScene() {
        TestContent.install()
        val place = LanbeTroBundleManager.getBundle(app, "place-westminster", PageBundle.CONTAINER, null, PageBundle::class.java)!!
        val gallery = Robolectric.buildActivity(ArPhotoGalleryActivity::class.java,
            ArPhotoGalleryActivity.createIntent(app, listOf(place))).setup().get()
        looper.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idleFor(Duration.ofSeconds(1))

        // The place gives a fixed start point: the visitor stands there and taps.
        val guidance = gallery.findViewById<View>(R.id.lyt_guidance)
        val description = gallery.findViewById<TextView>(R.id.txt_guidance_description)
        assertEquals("Stand at the top of the bridge steps", description.text.toString())
        guidance.performClick()
        looper.idleFor(Duration.ofSeconds(6))
        val arFragment = gallery.supportFragmentManager.findFragmentById(R.id.arFragment) as ArFragment
        assertTrue(idleUntil { gallery.cachedBitmaps != null })
        looper.idleFor(Duration.ofSeconds(6))

        val photos = arFragment.arSceneView.scene.children.filterIsInstance<AnchorNode>()
        assertEquals(1, photos.size)
        assertEquals(1, photos[0].children.size)
        looper.idleFor(Duration.ofSeconds(6))
        assertEquals(View.GONE, guidance.visibility)

        photos[0].performTap()
        val placeScreen = nextAppScreen()!!
        assertEquals(PlaceActivity::class.java.name, placeScreen.component!!.className)
        assertEquals("place-westminster", placeScreen.getStringExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID"))
    }
}
