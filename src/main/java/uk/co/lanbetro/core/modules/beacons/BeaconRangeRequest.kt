/*
 * Holds an Estimote region to range, whether ranging should continue, an optional callback for the
 * beacons found in that region, and the creation time in started.
 */
package uk.co.lanbetro.core.modules.beacons

import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import java.util.Date

class BeaconRangeRequest(region: BeaconRegion, constantRanging: Boolean) {

    val region: BeaconRegion = region
    val constantRanging: Boolean = constantRanging

    var requestCallback: ((beacons: List<com.estimote.coresdk.recognition.packets.Beacon>, region: BeaconRegion) -> (Unit))? = null

    val started = Date()

}
