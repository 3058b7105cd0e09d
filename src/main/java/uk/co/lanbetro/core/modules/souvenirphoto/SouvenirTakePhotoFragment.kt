/*
 * Drives the souvenir photo screen. setupContentLayout builds the frame list from the arguments
 * and previews the frame at frameIndex. The take-photo button asks for the camera permission, then
 * launches the camera app to write into a fixed file under filesDir/souvenirs. photoTaken then
 * decodes that file at reduced size, draws the chosen frame stretched over it, saves the result as
 * a new JPEG and shows the share button. frames, frameIndex and souvenirFile carry the state
 * between these steps, and both result launchers are registered when the fragment is constructed.
 */
package uk.co.lanbetro.core.modules.souvenirphoto

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

import java.io.File

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.analytics.AnalyticsEvent
import uk.co.lanbetro.core.modules.analytics.AnalyticsManager
import uk.co.lanbetro.core.theme.Theme

/**
 * A souvenir photo: the user takes a photo with the camera app and the frame of the place (or
 * page) is laid over it; the result can be shared. The frames come from IMAGE_NAMES (image files)
 * with DESCRIPTIONS, or from FRAME: a bundle id, whose souvenir frame is used, or
 * "<bundleId>/<imageName>" for one image of that bundle. Without a frame the photo is kept as it
 * is.
 */
class SouvenirTakePhotoFragment : BaseFragment() {

    /**
     * Empty when the arguments give no frame; showFrame and photoTaken then use no overlay.
     */
    private var frames: List<SouvenirPhoto> = listOf()
    /**
     * Index into frames; it stays 0 unless there is more than one frame.
     */
    private var frameIndex = 0
    private lateinit var imgPhoto: ImageView
    private lateinit var imgFrame: ImageView
    private lateinit var txtDescription: TextView
    private lateinit var btnShare: Button
    /**
     * Set by photoTaken to the last saved souvenir; share does nothing while it is null.
     */
    private var souvenirFile: File? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is started.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            takePhoto()
        } else {
            Toast.makeText(context, Localiser.stringForIdentifier("fader_camera_permission_not_granted"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * TakePicture writes the full image into the given Uri and reports only success, so photoTaken
     * reads the file back.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) {
            photoTaken()
        }
    }

    override fun getContentLayout(): Int = R.layout.fragment_souvenir_photo

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        contentView ?: return
        val context = context ?: return
        setTitle(Theme.getInstance().getString("modules.souvenir.title") ?: getString(R.string.souvenir_title))
        frames = framesFromArguments()

        imgPhoto = contentView.findViewById(R.id.img_photo)
        imgFrame = contentView.findViewById(R.id.img_frame)
        txtDescription = contentView.findViewById(R.id.txt_description)
        Theme.getInstance().applyToTextView(txtDescription, "general.ui_screen_body_text_font", "general.ui_screen_body_text_color")

        val btnNextFrame = contentView.findViewById<Button>(R.id.btn_next_frame)
        // Hidden with zero or one frame, which also keeps the modulo below from dividing by zero.
        btnNextFrame.visibility = if (frames.size > 1) View.VISIBLE else View.GONE
        btnNextFrame.setOnClickListener {
            // Wraps round, e.g. with 3 frames the index goes 0, 1, 2, 0.
            frameIndex = (frameIndex + 1) % frames.size
            showFrame()
        }

        val btnTakePhoto = contentView.findViewById<Button>(R.id.btn_take_photo)
        Theme.getInstance().themeButton(btnTakePhoto, null)
        // Each tap asks again; when the permission is already granted the callback runs at once
        // with true.
        btnTakePhoto.setOnClickListener { requestCamera.launch(Manifest.permission.CAMERA) }

        btnShare = contentView.findViewById(R.id.btn_share)
        Theme.getInstance().themeButton(btnShare, null)
        // Hidden until a souvenir has been saved.
        btnShare.visibility = View.GONE
        btnShare.setOnClickListener { share() }

        // Creates the folder that the camera writes into and that souvenirs are saved in.
        File(context.filesDir, SOUVENIR_FOLDER).mkdirs()
        showFrame()
    }

    private fun framesFromArguments(): List<SouvenirPhoto> {
        val context = context ?: return listOf()
        val imageNames = arguments?.getStringArrayList(ARG_IMAGE_NAMES)
        // IMAGE_NAMES takes precedence over FRAME; descriptions pair up by index and a missing one
        // becomes empty text, e.g. three paths with two descriptions leave the third blank.
        if (imageNames != null) {
            val descriptions = arguments?.getStringArrayList(ARG_DESCRIPTIONS) ?: arrayListOf()
            return imageNames.mapIndexed { index, path -> SouvenirPhoto("", File(path), descriptions.getOrNull(index) ?: "") }
        }
        val frame = getArgumentString(ARG_FRAME, null) ?: return listOf()
        // The text before the first slash is the bundle id; with no slash the whole value is.
        val bundleId = frame.substringBefore('/')
        val bundle = LanbeTroBundleManager.getBundle(context, bundleId, "PageBundles", null, PageBundle::class.java)
            ?: return listOf()
        // With a slash, everything after the first slash names one image and the description is
        // empty; without one, the bundle's souvenir metadata decides, which may give no frame.
        return if (frame.contains('/')) {
            listOf(SouvenirPhoto(bundleId, bundle.getImagePath(frame.substringAfter('/')), ""))
        } else {
            SouvenirPhoto.souvenirPhotos(listOf(bundle))
        }
    }

    /**
     * Shows the current frame over the photo area, before the photo is taken.
     */
    private fun showFrame() {
        val frame = frames.getOrNull(frameIndex)
        // A missing frame or an undecodable file clears the image, leaving the preview empty.
        imgFrame.setImageBitmap(frame?.let { BitmapFactory.decodeFile(it.imagePath.absolutePath) })
        // Made visible here, so the overlay shows again after a frame change even though
        // photoTaken hid it.
        imgFrame.visibility = View.VISIBLE
        txtDescription.text = frame?.description ?: ""
        txtDescription.visibility = if (txtDescription.text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun takePhoto() {
        val context = context ?: return
        try {
            // The same camera.jpg is reused for every shot, so each photo overwrites the last; the
            // FileProvider Uri lets the camera app write to it.
            takePicture.launch(uriForFile(File(File(context.filesDir, SOUVENIR_FOLDER), CAMERA_FILE)))
        } catch (e: ActivityNotFoundException) {
            quickAlert(getString(R.string.souvenir_no_camera_app))
        }
    }

    /**
     * Lays the frame over the whole photo, saves the result and shows it in place of the preview.
     */
    private fun photoTaken() {
        val context = context ?: return
        val cameraFile = File(File(context.filesDir, SOUVENIR_FOLDER), CAMERA_FILE)
        // Returns without saving anything when the camera file cannot be decoded.
        val photo = decodeScaled(cameraFile) ?: return
        // A mutable ARGB_8888 copy is needed because the Canvas below draws into it.
        val souvenir = photo.copy(Bitmap.Config.ARGB_8888, true)
        val frame = frames.getOrNull(frameIndex)
        frame?.let { BitmapFactory.decodeFile(it.imagePath.absolutePath) }?.let { frameBitmap ->
            Canvas(souvenir).drawBitmap(frameBitmap, null, Rect(0, 0, souvenir.width, souvenir.height), null)
        }
        // The timestamp gives each souvenir a file of its own, unlike the reused camera file.
        val file = File(File(context.filesDir, SOUVENIR_FOLDER), "souvenir_${System.currentTimeMillis()}.jpg")
        // JPEG at quality 90; use closes the stream after writing.
        file.outputStream().use { souvenir.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        souvenirFile = file

        imgPhoto.setImageBitmap(souvenir)
        imgFrame.visibility = View.GONE
        btnShare.visibility = View.VISIBLE
        // An empty bundle id, as frames from IMAGE_NAMES have, is sent as null, as it is when
        // there is no frame.
        AnalyticsManager.event(AnalyticsEvent(AnalyticsEvent.EVENT_SOUVENIR_PHOTO_TAKEN, frame?.bundleId?.takeIf { it.isNotEmpty() }))
    }

    /**
     * The photo, halved until its longer side is at most MAX_PHOTO_SIZE pixels.
     */
    private fun decodeScaled(file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // decoded.
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sampleSize = 1
        // Integer division, e.g. for a 4000 by 3000 photo: 4000 over 1 exceeds 2048, so the size
        // doubles to 2, and 4000 over 2 is 2000, so decoding gives 2000 by 1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_PHOTO_SIZE) {
            sampleSize *= 2
        }
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
    }

    private fun share() {
        val file = souvenirFile ?: return
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, uriForFile(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A null title lets the system use its default chooser title.
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * requireContext throws when the fragment is detached; the authority is the package name plus
     * .provider, so a FileProvider must be declared under it.
     */
    private fun uriForFile(file: File): Uri =
        FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", file)

    companion object {
        const val ARG_FRAME = "FRAME"
        const val ARG_IMAGE_NAMES = "IMAGE_NAMES"
        const val ARG_DESCRIPTIONS = "DESCRIPTIONS"
        private const val SOUVENIR_FOLDER = "souvenirs"
        private const val CAMERA_FILE = "camera.jpg"
        // Upper bound, in pixels, on the longer side of the decoded photo.
        private const val MAX_PHOTO_SIZE = 2048
    }
}
