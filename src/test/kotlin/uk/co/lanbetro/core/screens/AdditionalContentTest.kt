/*
 * Checks, under Robolectric, that a place's additional content works end to end: the place page's
 * banner starts the list screen for the place's bundle, and each of the list's rows starts its own
 * screen. The theme's item list is extended with a video before any screen opens, so the list
 * holds six rows. A last page, built with the disabling extra, shows that the banner can be
 * hidden.
 */
package uk.co.lanbetro.core.screens

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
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
import uk.co.lanbetro.core.TestContent
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentActivity
import uk.co.lanbetro.core.modules.additionalcontent.VideoPlayerActivity
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity
import uk.co.lanbetro.core.modules.ar.ArPhotoGalleryActivity
import uk.co.lanbetro.core.modules.soundimage.SoundImageActivity
import uk.co.lanbetro.core.modules.richcontent.RichContentFragment
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.updater.startScreen
import uk.co.lanbetro.core.utils.buildIntentFromUrl

@RunWith(RobolectricTestRunner::class)
class AdditionalContentTest {

    /**
     * Runs after each test, so theme values a test sets do not carry into the next one.
     */
    @After
    fun tearDown() = TestContent.resetTheme()

    @Test
    fun eachKindOfItemLaunchesItsScreen() {
        // Installs the content before the theme is read on the next lines, which take the shipped
        // item list from it.
        installContent()
        val app = RuntimeEnvironment.getApplication()
        // The shipped entry for the garden (a web page and an animation), with a video added.
        val shipped = Theme.getInstance().getList("modules.additional_content.bundles.place-garden.items", JSONObject::class.java)
        // The key is replaced with a new array holding the shipped items followed by one video
        // item, which becomes the sixth row.
        TestContent.setTheme("modules.additional_content.bundles.place-garden.items" to JSONArray(shipped + JSONObject(
            """{"type": "video", "icon": "", "title": "Film", "subtitle": "", "resource": "garden.mp4", "resource_title": "", "cta_title": "", "cta_subtitle": ""}""")))

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // The place's page offers its additional content in a banner, which opens the list.
        val page = openLink("wt://place/place-garden")
        val banner = page.findViewById<Button>(R.id.btn_additional_content)
        assertEquals(View.VISIBLE to "Take a photo", banner.visibility to banner.text.toString())
        banner.performClick()
        val opened = shadowOf(page).nextStartedActivity
        assertEquals(AdditionalContentActivity::class.java.name to "place-garden", opened.component!!.className to opened.getStringExtra("BUNDLE_ID"))
        // startScreen builds the list screen from the recorded intent; idling runs pending
        // main-looper work before its rows are counted.
        val main = startScreen(opened).also { idle() }
        val items = main.findViewById<ViewGroup>(R.id.lytContentContainer)
        // Six rows: three from the place (souvenir, AR gallery, sound image), plus the two shipped
        // theme items and the added video.
        assertEquals(6, items.childCount)
        // nextStartedActivity takes the intent off Robolectric's queue, so each call sees only the
        // screen started by its own click, or null when that click started none.
        fun launch(index: Int): Intent? {
            items.getChildAt(index).performClick()
            idle()
            return shadowOf(main).nextStartedActivity
        }

        // The souvenir frame of the place, the AR gallery of its tag (on a device with AR), its
        // sound image, then the theme's web page, animation and video.
        val souvenir = launch(0)!!
        // The souvenir screen gets the place's souvenir description as a one-element list.
        assertEquals(SouvenirActivity::class.java.name, souvenir.component!!.className)
        assertEquals("Me in the walled garden", souvenir.getStringArrayListExtra("DESCRIPTIONS")!!.single())
        // Without the AR camera feature, the row starts nothing and shows a message dialog
        // instead. The dialog is dismissed before the feature is switched on and the same row is
        // tried again.
        assertNull(launch(1))
        assertEquals("This device cannot show the photo gallery.", shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        shownDialog()!!.dismiss()
        shadowOf(app.packageManager).setSystemFeature("android.hardware.camera.ar", true)
        val gallery = launch(1)!!
        assertEquals(ArPhotoGalleryActivity::class.java.name, gallery.component!!.className)
        assertEquals(listOf("place-garden"), gallery.getStringArrayListExtra(ArPhotoGalleryActivity.EXTRA_BUNDLES))
        val sound = launch(2)!!
        assertEquals(SoundImageActivity::class.java.name to "garden", sound.component!!.className to sound.getStringExtra("SOUND_IMAGE_NAME"))
        val web = launch(3)!!
        // The web item leaves the app: it becomes a view intent for its URL, not an in-app screen.
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1:8085/web/visiting.html", web.action to web.dataString)
        val gif = launch(4)!!
        assertEquals(AnimatedImageActivity::class.java.name to "animated/sample.gif", gif.component!!.className to gif.getStringExtra("IMAGE_NAME"))
        val video = launch(5)!!
        assertEquals(VideoPlayerActivity::class.java.name to "file:///android_asset/garden.mp4", video.component!!.className to video.getStringExtra("URL"))
        assertEquals("More in the garden", main.findViewById<TextView>(R.id.txtTitle).text.toString())
        main.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(main.isFinishing)

        // The page opened from that content (as the gallery opens it) offers none.
        val fromGallery = startScreen(buildIntentFromUrl(app, URI.create("wt://place/place-garden"), null)!!
            .putExtra(RichContentFragment.EXTRA_DISABLE_ADDITIONAL_CONTENT, true)).also { idle() }
        // This page is built from the same link as the first one, with only the extra added, so
        // the GONE banner comes from that extra.
        assertEquals(View.GONE, fromGallery.findViewById<View>(R.id.btn_additional_content).visibility)
    }
}
