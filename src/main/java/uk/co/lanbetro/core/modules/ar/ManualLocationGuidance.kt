/*
 * Guidance step that shows the caller-supplied start-location description under a fixed title key.
 * It proceeds only after isTapped(), from the PhotoGalleryGuidance base, reports a tap, and
 * ignores sensor inputs and time.
 */
package uk.co.lanbetro.core.modules.ar

import uk.co.lanbetro.core.R

class ManualLocationGuidance(private val startLocationDescription: String, whenShown: (() -> Unit)?, onProceed: (() -> Unit)?): PhotoGalleryGuidance(whenShown, onProceed) {
    override fun title(): String = "PhotoGalleryGuidance.ManualLocationTitle"

    override fun description(): String = startLocationDescription

    override fun image(): Int = R.drawable.arguidance_standstill

    override fun canProceed(groundScanned: Boolean?, compassAccuracy: Int?, locationAccuracy: Int?, time: Long): Boolean {
        return isTapped()
    }

    override fun helpLink(): String? = null
}
