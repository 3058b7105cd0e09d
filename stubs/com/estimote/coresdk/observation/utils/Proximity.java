// Stand-in for the Estimote beacon SDK's Proximity (the SDK scans Bluetooth on a device): how near a
// beacon is.
package com.estimote.coresdk.observation.utils;

public enum Proximity {
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
