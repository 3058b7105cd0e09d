package uk.co.lanbetro.core.modules.ar

import android.app.Activity
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.thefinestartist.finestwebview.FinestWebView
import kotlin.math.roundToInt
import uk.co.lanbetro.core.localisation.Localiser

/**
 * Runs the guidance steps once a second with the latest compass and location accuracy, and shows
 * the current step in the guidance panel. The panel is hidden once guidance has finished.
 */
class PhotoGalleryGuidanceHandler(
    private val view: LinearLayout,
    private val listener: PhotoGalleryGuidanceListener,
    private val title: TextView,
    private val image: ImageView,
    private val description: TextView
) {
    companion object {
        private const val TICK_INTERVAL = 1000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private var updating = false
    private var initialDialogShown = false
    private var compassAccuracy: Int? = null
    private var locationAccuracy: Int? = null
    private var shownGuidance: PhotoGalleryGuidance? = null

    private val steps = PhotoGalleryGuidanceSteps(object : PhotoGalleryGuidanceListener {
        override fun addArFragment() = listener.addArFragment()

        override fun stopScanning() = listener.stopScanning()

        override fun addPhotos() = listener.addPhotos()

        override fun guidanceUpdated(guidance: PhotoGalleryGuidance?) {
            show(guidance)
            listener.guidanceUpdated(guidance)
        }
    })

    private val tick = object : Runnable {
        override fun run() {
            if (!updating) {
                return
            }
            // Ground detection is not reported, so the ground step proceeds on its time alone.
            if (steps.tick(System.currentTimeMillis(), null, compassAccuracy, locationAccuracy)) {
                handler.postDelayed(this, TICK_INTERVAL)
            } else {
                updating = false
            }
        }
    }

    val isFinished: Boolean
        get() = steps.isFinished

    /**
     * Starts the steps again from the first; with a description, the gallery has a fixed start
     * point and only asks the user to stand there.
     */
    fun reset(manualLocationDescription: String?) {
        steps.setupSteps(manualLocationDescription)
        shownGuidance = null
        view.visibility = View.VISIBLE
    }

    fun startUpdating() {
        if (updating) {
            return
        }
        updating = true
        handler.post(tick)
    }

    fun stopUpdating() {
        updating = false
        handler.removeCallbacks(tick)
    }

    fun locationUpdated(location: Location) {
        locationAccuracy = location.accuracy.roundToInt()
    }

    fun compassAccuracyUpdated(accuracy: Int) {
        compassAccuracy = accuracy
    }

    /**
     * Lets a step that waits for a tap proceed, and opens the step's help page when it has one.
     */
    fun guidanceTapped() {
        steps.currentStepTapped()
        val link = shownGuidance?.helpLink()
        val activity = view.context as? Activity
        if (!link.isNullOrEmpty() && activity != null) {
            FinestWebView.Builder(activity).show(link)
        }
    }

    /**
     * The first time, explains the gallery before guidance starts; afterwards starts at once.
     */
    fun showInitialDialogAndStartUpdating(activity: Activity) {
        if (initialDialogShown) {
            startUpdating()
            return
        }
        initialDialogShown = true
        AlertDialog.Builder(activity)
            .setTitle(Localiser.stringForIdentifier("PhotoGalleryGuidance.IntroTitle"))
            .setMessage(Localiser.stringForIdentifier("PhotoGalleryGuidance.IntroBody"))
            .setPositiveButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> startUpdating() }
            .setCancelable(false)
            .show()
    }

    private fun show(guidance: PhotoGalleryGuidance?) {
        shownGuidance = guidance
        if (guidance == null) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        // Identifiers are translated; plain text such as "4s" reads as itself.
        title.text = Localiser.stringForIdentifier(guidance.title())
        description.text = Localiser.stringForIdentifier(guidance.description())
        image.setImageResource(guidance.image())
    }
}
