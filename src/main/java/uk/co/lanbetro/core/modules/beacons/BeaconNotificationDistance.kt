package uk.co.lanbetro.core.modules.beacons

/**
 * How close a beacon is, or whether its region was entered or left.
 */
enum class BeaconNotificationDistance {
    IMMEDIATE,
    NEAR,
    FAR,
    ENTER,
    EXIT
}
