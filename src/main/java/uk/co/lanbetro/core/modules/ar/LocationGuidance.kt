/*
 * Guidance step that waits for a run of accurate location fixes while rotating through six walking
 * hints. Each canProceed call first advances the hint once more than 10 seconds have passed since
 * the last change. It then updates a list of recent accuracies capped at ten, and proceeding needs
 * ten readings within LOCATION_ACCURACY.
 */
package uk.co.lanbetro.core.modules.ar

import uk.co.lanbetro.core.R

class LocationGuidance(private val link: String?, whenShown: (() -> Unit)?, onProceed: (() -> Unit)?): PhotoGalleryGuidance(whenShown, onProceed) {
    companion object {
        const val LOCATION_ACCURACY = 10
        private const val MIN_LOCATIONS_NEEDED = 10
    }

    override fun title(): String = "PhotoGalleryGuidance.LocationGuidanceTitle"

    private var currentDescriptionIndex = 0

    private val descriptions = listOf(
        "PhotoGalleryGuidance.LocationGuidanceDescription1",
        "PhotoGalleryGuidance.LocationGuidanceDescription2",
        "PhotoGalleryGuidance.LocationGuidanceDescription3",
        "PhotoGalleryGuidance.LocationGuidanceDescription4",
        "PhotoGalleryGuidance.LocationGuidanceDescription5",
        "PhotoGalleryGuidance.LocationGuidanceDescription6")

    private var descriptionLastChanged: Long? = null

    /**
     * The index only grows, so the modulo wraps the hints: index 6 shows the first hint again.
     */
    override fun description(): String = descriptions[currentDescriptionIndex % descriptions.size]

    override fun image(): Int = R.drawable.arguidance_walk

    private var lastAccuracies: MutableList<Int> = mutableListOf()

    override fun canProceed(groundScanned: Boolean?, compassAccuracy: Int?, locationAccuracy: Int?, time: Long): Boolean {
        if (descriptionLastChanged == null) descriptionLastChanged = time
        if ((time - (descriptionLastChanged ?: time)) > 10000) {
            descriptionLastChanged = time
            currentDescriptionIndex++
        }

        // Readings above 10 are skipped without clearing the list, while a null accuracy empties
        // it, so the count restarts only when no fix is reported.
        locationAccuracy?.let {
            if (locationAccuracy <= LOCATION_ACCURACY) {
                lastAccuracies.add(locationAccuracy)
            }
            if (lastAccuracies.size > MIN_LOCATIONS_NEEDED) {
                lastAccuracies.removeAt(0)
            }
        } ?: also {
            lastAccuracies.clear()
        }

        return lastAccuracies.size >= MIN_LOCATIONS_NEEDED && lastAccuracies.all { it <= LOCATION_ACCURACY }
    }

    override fun helpLink(): String? = link
}
