/*
 * Guidance step for compass calibration that returns localisation keys, a compass image and an
 * optional help link. It lets the flow proceed only when the reported compass accuracy equals
 * SensorManager.SENSOR_STATUS_ACCURACY_HIGH, and ignores the other inputs.
 */
package uk.co.lanbetro.core.modules.ar

import android.hardware.SensorManager
import uk.co.lanbetro.core.R

class CompassGuidance(private val link: String?, whenShown: (() -> Unit)?, onProceed: (() -> Unit)?) : PhotoGalleryGuidance(whenShown, onProceed) {
    override fun title(): String = "PhotoGalleryGuidance.CalibratingCompassTitle"

    override fun description(): String = "PhotoGalleryGuidance.CalibratingCompassDescription"

    override fun image(): Int = R.drawable.arguidance_compass

    override fun canProceed(groundScanned: Boolean?, compassAccuracy: Int?, locationAccuracy: Int?, time: Long): Boolean {
        return compassAccuracy != null && compassAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH
    }

    override fun helpLink(): String? = link
}
