/*
 * Watches for a fixed set of known beacons by ranging one region, and reports through a
 * caller-supplied callback which of them is seen and whether it is close. The constructor builds
 * the region from the first beacon's UUID. start registers a range request with BeaconManager
 * whose results flow into beaconsFound, which picks a match and passes it to the callback through
 * beaconFound. The stored callback also serves as the started flag, so stop clears it after
 * removing the request.
 */
package uk.co.lanbetro.core.modules.treasurehunt

import android.content.Context
import android.util.Log
import com.estimote.coresdk.observation.region.RegionUtils
import com.estimote.coresdk.observation.region.beacon.BeaconRegion
import com.estimote.coresdk.observation.utils.Proximity
import com.estimote.coresdk.recognition.packets.Beacon as EstimoteBeacon
import uk.co.lanbetro.core.modules.beacons.Beacon
import uk.co.lanbetro.core.modules.beacons.BeaconManager
import uk.co.lanbetro.core.modules.beacons.BeaconRangeRequest
import java.util.UUID

class BeaconFinder(private val context: Context, private val beacons: List<Beacon>) {
    private val TAG = BeaconFinder::class.java.simpleName
    private var rangingRegion: BeaconRegion? = null
    private var regionRequest: BeaconRangeRequest? = null
    private var foundBeaconAction: ((Beacon?, Boolean) -> Unit)? = null

    init {
        if (beacons.isNotEmpty()) {
            Log.d(TAG, "BeaconFinder has ${beacons.size} beacons")
            // Major and minor are left null so the region covers every beacon under the first
            // beacon's UUID; UUID.fromString throws if that string is malformed.
            rangingRegion = BeaconRegion("region", UUID.fromString(beacons.first().proximityUUID),
                    null, null)
        } else {
            Log.d(TAG, "BeaconFinder has no beacons")
        }
    }

    fun start(foundBeaconAction: (Beacon?, Boolean) -> Unit) {
        // With no beacons there is no region, so start does nothing and isStarted stays false.
        val rangingRegion = this.rangingRegion ?: return
        this.foundBeaconAction = foundBeaconAction
        this.regionRequest = BeaconRangeRequest(rangingRegion, true)
        this.regionRequest?.requestCallback = { estimoteBeacons, _ ->
            beaconsFound(estimoteBeacons)
        }
        this.regionRequest?.let {
            BeaconManager.addRangeRequest(it)
        }
    }

    fun stop() {
        val regionRequest = this.regionRequest ?: return
        BeaconManager.removeRangeRequest(regionRequest)
        this.foundBeaconAction = null
    }

    val isStarted: Boolean
        get() = (this.foundBeaconAction != null)

    private fun beaconsFound(estimoteBeacons: List<EstimoteBeacon>?) {
        if (estimoteBeacons == null) {
            beaconFound(null, false)
            return
        }
        var foundBeacon = false
        for (estimoteBeacon in estimoteBeacons) {
            for (beacon in beacons) {
                if (beacon.isMatch(estimoteBeacon.proximityUUID.toString(), estimoteBeacon.major, estimoteBeacon.minor)) {
                    val proximity = RegionUtils.computeProximity(estimoteBeacon)
                    // Only the first detected beacon that matches one of ours is reported per
                    // ranging result, in the order ranging lists them; NEAR or IMMEDIATE counts as
                    // close.
                    beaconFound(beacon, proximity == Proximity.IMMEDIATE || proximity == Proximity.NEAR)
                    foundBeacon = true
                    break
                }
            }
            if (foundBeacon) {
                break
            }
        }
        if (!foundBeacon) {
            beaconFound(null, false)
        }
    }

    private fun beaconFound(beacon: Beacon?, immediate: Boolean) {
        this.foundBeaconAction?.invoke(beacon, immediate)
    }
}
