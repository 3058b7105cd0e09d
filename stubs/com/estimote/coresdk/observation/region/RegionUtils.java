// Stand-in for the Estimote beacon SDK's RegionUtils (the SDK scans Bluetooth on a device): judges
// how near a beacon is from its received signal strength against its calibrated power at one metre.
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.observation.utils.Proximity;
import com.estimote.coresdk.recognition.packets.Beacon;

public final class RegionUtils {
    /** Path-loss exponent of free space. */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private RegionUtils() {
    }

    /** Under half a metre is IMMEDIATE, up to three metres NEAR, further FAR; no signal is UNKNOWN. */
    public static Proximity computeProximity(Beacon beacon) {
        if (beacon.getRssi() >= 0 || beacon.getMeasuredPower() >= 0) {
            return Proximity.UNKNOWN;
        }
        double metres = Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
        if (metres < 0.5) {
            return Proximity.IMMEDIATE;
        }
        if (metres <= 3.0) {
            return Proximity.NEAR;
        }
        return Proximity.FAR;
    }
}
