package uk.co.lanbetro.core.modules.ar

import uk.co.lanbetro.core.R

/**
 * Asks the user to point the camera at the ground while AR scans for it. Proceeds once the ground
 * has been found or length ms have passed.
 */
class GroundGuidance(private val length: Long, whenShown: (() -> Unit)?, onProceed: (() -> Unit)?) : PhotoGalleryGuidance(whenShown, onProceed) {
    override fun title(): String = "PhotoGalleryGuidance.GroundTitle"

    override fun description(): String = "PhotoGalleryGuidance.GroundDescription"

    override fun image(): Int = R.drawable.arguidance_pan

    override fun canProceed(groundScanned: Boolean?, compassAccuracy: Int?, locationAccuracy: Int?, time: Long): Boolean {
        return groundScanned == true || time - timeShown >= length
    }

    override fun helpLink(): String? = null
}
