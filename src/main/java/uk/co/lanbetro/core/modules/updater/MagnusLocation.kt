/*
 * Describes a place by coordinates, beacon ID, summary and attached resources; @JvmOverloads lets
 * Java callers leave out the optional beaconOrder.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date

class MagnusLocation @JvmOverloads constructor(
        @KlaxonDate
        val modified: Date,
        val id: String,
        val title: String,
        val lat: Double,
        val lng: Double,
        val beaconID: String,
        val summary: String,
        val resources: List<MagnusResource>,
        val beaconOrder: String? = null
)
