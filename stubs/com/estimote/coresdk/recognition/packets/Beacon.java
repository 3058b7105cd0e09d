// Stand-in for the Estimote beacon SDK's Beacon (the SDK scans Bluetooth on a device): one iBeacon
// advertisement as heard, with its identity (proximity UUID, major, minor), its calibrated power at
// one metre and the signal strength received.
package com.estimote.coresdk.recognition.packets;

import java.util.UUID;

public class Beacon {
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    public Beacon(UUID proximityUUID, int major, int minor, int measuredPower, int rssi) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "Beacon{" + proximityUUID + ", " + major + ", " + minor + ", rssi " + rssi + "}";
    }
}
