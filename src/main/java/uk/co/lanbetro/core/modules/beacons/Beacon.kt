package uk.co.lanbetro.core.modules.beacons

import java.util.Locale

class Beacon(val internalID: String, val proximityUUID: String) {

    var monitor = false

    var major: Int? = null
    var minor: Int? = null

    fun hasMajor(): Boolean {
        return major != null
    }

    fun hasMinor(): Boolean {
        return minor != null
    }

    /**
     * A null major or minor matches any value, and UUIDs compare ignoring case; major 5 with no
     * minor matches every minor under major 5.
     */
    fun isMatch(otherProximityUUID: String, otherMajor: Int, otherMinor: Int): Boolean {

        // UUID has to be the same
        if (otherProximityUUID.lowercase(Locale.getDefault()) != proximityUUID.lowercase(Locale.getDefault())) {
            return false
        }

        // The major has to be either null, or the same
        if (hasMajor() && major != otherMajor) {
            return false
        }

        // The minor has to be either null, or the same
        if (hasMinor() && minor != otherMinor) {
            return false
        }

        return true
    }
}
