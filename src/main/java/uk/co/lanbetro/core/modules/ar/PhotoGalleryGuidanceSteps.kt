/*
 * Runs the AR photo gallery guidance as a queue of steps, where each step is shown until it
 * reports that it can proceed. setupSteps fills the queue, and callers then call tick repeatedly.
 * tick asks the current step's canProceed whether to move on. If it can, tick runs the step's
 * onProceed and pulls the next step from the queue, and once the queue is empty it marks the
 * guidance finished. The listener hears of a step only when its title, description or image
 * changes, and gets null when the guidance ends.
 */
package uk.co.lanbetro.core.modules.ar

import trikita.log.Log
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class PhotoGalleryGuidanceSteps(private val listener: PhotoGalleryGuidanceListener) {

    /**
     * These three fields cache what was last sent to the listener, so repeated ticks on an
     * unchanged step do not notify it again.
     */
    private var lastTitle: String? = null
    private var lastDescription: String? = null
    private var lastImage: Int? = null
    private val theme = Theme.getInstance()
    private val steps = mutableListOf<PhotoGalleryGuidance>()
    /**
     * This is null until the first tick, which only loads the first queued step.
     */
    private var currentStep: PhotoGalleryGuidance? = null
    var isFinished = false
        private set
    var isUsingFixedLocation = false
    init {
        setupSteps(null)
    }

    fun currentStepTapped() {
        currentStep?.tapped = true
    }

    /**
     * Clears all progress and rebuilds the queue. A non-null description swaps the compass and
     * location steps for one manual-location step, giving 4 steps instead of 5.
     */
    fun setupSteps(manualLocationDescription: String?) {
        steps.clear()

        currentStep = null
        lastImage = null
        lastTitle = null
        lastDescription = null
        isFinished = false
        isUsingFixedLocation = manualLocationDescription != null

        if (isUsingFixedLocation) {
            steps += ManualLocationGuidance(
                startLocationDescription = manualLocationDescription ?: "PhotoGalleryGuidance.ManualLocationDescription",
                onProceed = null,
                whenShown = null)
        } else {
            steps += CompassGuidance(
                link = theme.getString("modules.argallery.compass_help"),
                onProceed = null,
                whenShown = null)
            steps += LocationGuidance(
                link = theme.getString("modules.argallery.location_help"),
                onProceed = null,
                whenShown = null)
        }
        steps += GroundGuidance(
            5000L,
            { listener.addArFragment() },
            { listener.stopScanning() })
        // The photos are added only when this countdown proceeds, which comes after the ground
        // step.
        steps += CountdownGuidance(length = 5000L, whenShown = null, onProceed = { listener.addPhotos() })
        steps += CountdownGuidance(
            length = 5000L,
            whenShown = null,
            titleText = "PhotoGalleryGuidance.ReadyTitle",
            descriptionText = "PhotoGalleryGuidance.ReadyBody",
            imageResource = R.drawable.arguidance_pan,
            onProceed = {
                isFinished = true
                listener.guidanceUpdated(null)
            })
    }

    /**
     * Returns true while guidance is still running, and false once the queue has run out. `now` is
     * passed into both canProceed and onShown.
     */
    fun tick(
        now: Long = System.currentTimeMillis(),
        groundDetected: Boolean?,
        compassAccuracy: Int?,
        locationAccuracy: Int?
    ): Boolean {
        Log.d("COUNTDOWN tick")
        val result: Boolean

        val current = currentStep
        if (current != null) {
            if (!current.canProceed(groundDetected, compassAccuracy, locationAccuracy, now)) {
                val title = current.title()
                val description = current.description()
                val image = current.image()
                // The caches are cleared by setupSteps, so the first non-null display after a
                // reset always notifies the listener.
                if (lastTitle != title || lastDescription != description || lastImage != image) {
                    lastTitle = title
                    lastDescription = description
                    lastImage = image
                    listener.guidanceUpdated(current)
                }
                result = true
            } else {
                // onProceed runs before the next step's onShown, so whatever it sets up is in
                // place by then.
                current.onProceed?.invoke()
                result = nextStep(now)
            }
        } else {
            result = nextStep(now)
        }
        return result
    }

    /**
     * Pops the head of the queue, so each step is shown once per setup. When the queue is empty,
     * currentStep keeps pointing at the last step.
     */
    private fun nextStep(now: Long): Boolean {
        return if (steps.isNotEmpty()) {
            val nextStep = steps.removeAt(0)
            currentStep = nextStep
            nextStep.onShown(now)
            true
        } else {
            isFinished = true
            listener.guidanceUpdated(null)
            false
        }
    }
}
