package uk.co.lanbetro.core.modules.ar

import androidx.annotation.DrawableRes

/**
 * One step of the AR gallery guidance. title() and description() give Localiser identifiers or
 * plain text; whenShown runs when the step comes up, onProceed once it can proceed.
 */
abstract class PhotoGalleryGuidance(private val whenShown: (() -> Unit)?, val onProceed: (() -> Unit)?) {

    /**
     * When the step was shown, in milliseconds; 0 until then.
     */
    protected var timeShown: Long = 0L
        private set

    /**
     * Set when the user taps the guidance panel while this step shows.
     */
    var tapped = false

    fun isTapped(): Boolean = tapped

    fun onShown(now: Long) {
        timeShown = now
        whenShown?.invoke()
    }

    abstract fun title(): String

    abstract fun description(): String

    @DrawableRes
    abstract fun image(): Int

    abstract fun canProceed(groundScanned: Boolean?, compassAccuracy: Int?, locationAccuracy: Int?, time: Long): Boolean

    /**
     * A web page that explains the step, or null.
     */
    abstract fun helpLink(): String?
}
