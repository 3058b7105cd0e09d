/*
 * Shows a full-screen animated GIF over a live CameraView preview, with a close button that
 * finishes the host activity. The GIF is read from the asset named by the ARG_IMAGE_NAME argument.
 * setupContentLayout assigns the lateinit camera and GIF views, so the lifecycle overrides that
 * use them depend on it having run first. The GIF animates between onStart and onStop, and the
 * camera runs between onResume and onPause. Before starting the camera, onResume checks the camera
 * permission and asks for it, either through a rationale dialog or directly. A refusal reported to
 * onRequestPermissionsResult sets a flag that stops onResume from asking again for this fragment
 * instance.
 */
package uk.co.lanbetro.core.modules.animated

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.felipecsl.gifimageview.library.GifImageView
import com.google.android.cameraview.CameraView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.souvenirphoto.ConfirmationDialogFragment
import uk.co.lanbetro.core.utils.AssetReader

class AnimatedImageFragment : BaseFragment() {
    companion object {
        const val ARG_IMAGE_NAME = "IMAGE_NAME"
        const val REQUEST_CAMERA_PERMISSION = 1
        const val FRAGMENT_DIALOG = "dialog"
    }

    /**
     * Only ever set to true, never cleared here, so after one refusal this fragment keeps the
     * camera off and stops prompting on every later resume.
     */
    private var permissionDeniedToUseCamera = false
    private lateinit var cameraView: CameraView
    private lateinit var imageView: GifImageView

    override fun getContentLayout() = R.layout.activity_animated

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        context ?: return
        contentView ?: return

        contentView.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            activity?.finish()
        }

        cameraView = contentView.findViewById(R.id.cameraView)
        cameraView.addCallback(cameraCallback)

        imageView = contentView.findViewById(R.id.imgGif)

        setupAnimation()
    }

    private fun setupAnimation() {
        val context = context ?: return
        // With no image name argument nothing is loaded and the GIF view stays empty.
        arguments?.getString(ARG_IMAGE_NAME)?.let {
            val bytes = AssetReader.readFileAsBytes(context, it)
            imageView.setBytes(bytes)
        }
    }

    override fun onStart() {
        super.onStart()
        imageView.startAnimation()
    }

    override fun onStop() {
        super.onStop()
        imageView.stopAnimation()
    }

    override fun onResume() {
        super.onResume()

        val context = context ?: return
        val activity = activity ?: return
        if (permissionDeniedToUseCamera) return

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.start()
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                // The rationale dialog gets the same permission list and request code as the
                // direct request below, plus the not-granted message.
                ConfirmationDialogFragment.newInstance(Localiser.stringForIdentifier("fader_camera_permission_confirmation"),
                        arrayOf(Manifest.permission.CAMERA),
                        REQUEST_CAMERA_PERMISSION,
                        Localiser.stringForIdentifier("fader_camera_permission_not_granted"))
                        .show(childFragmentManager,
                                FRAGMENT_DIALOG)
            } else {
                // Asked through the fragment, so the result comes back to onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
        }
    }

    override fun onPause() {
        cameraView.stop()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val context = context ?: return
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Empty arrays mean the request was interrupted (another was in progress): no answer.
            if (permissions.isEmpty() && grantResults.isEmpty()) return
            // Only the single camera permission is ever requested with this code, so any other
            // array size is treated as an error.
            if (permissions.size != 1 || grantResults.size != 1) {
                throw RuntimeException("Error on requesting camera permission")
            }
            // A grant needs no handling here, because the next onResume sees the permission and
            // starts the camera.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permissionDeniedToUseCamera = true
                Toast.makeText(context, Localiser.stringForIdentifier("fader_camera_permission_not_granted"), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Restarts the camera once after the first capture session has started
    private val cameraCallback = object : CameraView.Callback() {
        // Per-instance flag that limits the extra start() to the first session; without it every
        // session start would call start() again.
        var cameraRestarted = false
        override fun onCaptureSessionStarted(cameraView: CameraView?) {
            super.onCaptureSessionStarted(cameraView)
            if (!cameraRestarted) {
                cameraRestarted = true
                cameraView?.start()
            }
        }
    }
}
