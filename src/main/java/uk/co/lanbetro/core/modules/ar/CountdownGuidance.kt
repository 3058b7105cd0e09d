/*
 * Guidance step that holds the user for length milliseconds after timeShown, which the
 * PhotoGalleryGuidance base sets. canProceed compares the time it is given against that span, and
 * title, unless titleText is set, shows the seconds left.
 */
package uk.co.lanbetro.core.modules.ar

import kotlin.math.ceil
import trikita.log.Log
import uk.co.lanbetro.core.R

class CountdownGuidance(private val length: Long,
                        whenShown: (() -> Unit)?,
                        onProceed: (() -> Unit)?,
                        private val titleText: String? = null,
                        private val descriptionText: String = "PhotoGalleryGuidance.StandStill",
                        private val imageResource: Int = R.drawable.arguidance_standstill) : PhotoGalleryGuidance(whenShown, onProceed) {
    override fun title(): String {
        return titleText ?: run {
            // Rounds the remaining time up using the wall clock: length 5000 with 1200 ms elapsed
            // gives 3.8, shown as "4s"; past the end it shows "0s".
            val countdown = ceil((length - (System.currentTimeMillis() - timeShown)) / 1000f).toInt()
            val countdownString = if (countdown < 0) "0s" else "${countdown}s"
            Log.d("COUNTDOWN $countdownString")
            return@run countdownString
        }
    }

    override fun description(): String = descriptionText

    override fun image(): Int = imageResource

    override fun canProceed(groundScanned: Boolean?, compassAccuracy: Int?, locationAccuracy: Int?, time: Long): Boolean {
        Log.d("COUNTDOWN ${time - timeShown} / $length")

        return time - timeShown >= length
    }

    override fun helpLink(): String? = null
}
