/*
 * Drives the media screens under Robolectric: the animated image over the camera preview, the
 * expert question, the souvenir photo and the image fader. Each screen is opened with an explicit
 * intent or an app link and then worked through its views. The tests judge the results by view
 * state, toasts, permission requests and the intents the screens start. Camera permission is
 * granted or denied through the application shadow before a screen starts, because the screens act
 * on it during setup.
 */
package uk.co.lanbetro.core.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.cameraview.CameraView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity
import uk.co.lanbetro.core.updater.startScreen

@RunWith(RobolectricTestRunner::class)
class MediaScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun animatedImagePlaysOverTheCamera() {
        // Granted before the screen starts, so the camera can open during setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, AnimatedImageActivity::class.java).putExtra("IMAGE_NAME", "animated/sample.gif")
        val screen = startScreen(intent).also { idle() }
        val gif = screen.findViewById<ImageView>(R.id.imgGif)
        val first = gif.drawable
        assertNotNull(first)
        // Advancing the main-looper clock by 250 ms moves the animation on, so the image view
        // should then hold a different drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertNotSame(first, gif.drawable)
        assertTrue(screen.findViewById<CameraView>(R.id.cameraView).isCameraOpened)
        screen.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun animatedImageAsksForTheCameraOnceWhenRefused() {
        // While the location request is pending the camera request is cut short: no answer.
        val intent = Intent(app, AnimatedImageActivity::class.java).putExtra("IMAGE_NAME", "animated/sample.gif")
        // Without the camera permission, the preview is not opened when the screen starts.
        assertFalse(startScreen(intent).findViewById<CameraView>(R.id.cameraView).isCameraOpened)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A second instance, built once location is granted, records a camera request that the
        // test then answers by hand.
        val controller = Robolectric.buildActivity(AnimatedImageActivity::class.java, intent).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Answers that request with a denial, as the system dialog would.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("The camera permission was not given.", ShadowToast.getTextOfLatestToast())
        controller.pause().resume()
        // After pausing and resuming, the last request is still the same object, so the screen did
        // not ask again.
        assertSame(request, shadowOf(controller.get()).lastRequestedPermission)
    }

    @Test
    fun askTheExpertSendsTheQuestionByMail() {
        val expert = openLink("wt://feedback/all")
        assertEquals("Send your question to our ranger.", expert.findViewById<TextView>(R.id.txt_intro).text.toString())
        expert.findViewById<View>(R.id.btn_ask).performClick()
        idle()
        // Pressing Ask with an empty question shows the missing-question message. The dialog is
        // dismissed so that the next lookup does not find it.
        assertEquals(expert.getString(R.string.expert_question_missing), shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        shownDialog()!!.dismiss()
        expert.findViewById<EditText>(R.id.edt_question).setText("How old is the oak?")
        expert.findViewById<View>(R.id.btn_ask).performClick()
        val mail = shadowOf(expert).nextStartedActivity
        // Expects a SENDTO intent with a bare mailto: URI, with the recipient and the body carried
        // in extras.
        assertEquals(Intent.ACTION_SENDTO to "mailto:", mail.action to mail.dataString)
        assertEquals(listOf("expert@example.org"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("How old is the oak?", mail.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun souvenirPhotoTakenWithItsFrame() {
        installContent()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val souvenir = openLink("wt://souvenir/place-garden")
        assertNotNull(souvenir.findViewById<ImageView>(R.id.img_frame).drawable)
        assertEquals("Me in the walled garden", souvenir.findViewById<TextView>(R.id.txt_description).text.toString())

        // The camera app is asked for a photo, which it writes where it was told.
        souvenir.findViewById<View>(R.id.btn_take_photo).performClick()
        idle()
        val camera = shadowOf(souvenir).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // Writes a 64 by 48 JPEG to souvenirs/camera.jpg, as a camera app would, and then returns
        // RESULT_OK with no data.
        val photo = File(File(souvenir.filesDir, "souvenirs"), "camera.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(souvenir).receiveResult(camera, Activity.RESULT_OK, null)
        idle()

        // Once the photo is in place, the share button shows and the frame hides. Exactly one
        // souvenir_ file has been saved.
        assertEquals(View.VISIBLE, souvenir.findViewById<View>(R.id.btn_share).visibility)
        assertEquals(View.GONE, souvenir.findViewById<View>(R.id.img_frame).visibility)
        assertEquals(1, File(souvenir.filesDir, "souvenirs").list()!!.count { it.startsWith("souvenir_") })
        souvenir.findViewById<View>(R.id.btn_share).performClick()
        // The share intent is wrapped in a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        val share = shadowOf(souvenir).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
    }

    @Test
    fun staticImageFaderFadesToTheSecondImage() {
        installContent()
        val fader = openLink("wt://fade/a/then.png/b/now.png", "page-garden")
        assertNotNull(fader.findViewById<ImageView>(R.id.img_first).drawable)
        val second = fader.findViewById<ImageView>(R.id.img_second)
        assertNotNull(second.drawable)
        // The second image starts fully transparent.
        assertEquals(0f, second.alpha)
        fader.findViewById<SeekBar>(R.id.skb_fader).progress = 60
        // Progress 60 gives alpha 0.6, so the slider's progress is applied as a fraction of 100.
        assertEquals(0.6f, second.alpha, 0.001f)
    }
}
