// Stand-in for the Estimote beacon SDK's BeaconRegion (the SDK scans Bluetooth on a device): the
// beacons with one proximity UUID and, when given, one major and one minor; null matches any.
package com.estimote.coresdk.observation.region.beacon;

import java.util.UUID;

/**
 * Keeps an identifier, proximity UUID, major and minor as given; equals and hashCode cover all
 * four, treating two nulls as equal, so regions can sit in hash sets.
 */
public class BeaconRegion {
    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconRegion)) return false;
        BeaconRegion other = (BeaconRegion) o;
        return same(identifier, other.identifier) && same(proximityUUID, other.proximityUUID)
                && same(major, other.major) && same(minor, other.minor);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int h = identifier != null ? identifier.hashCode() : 0;
        h = 31 * h + (proximityUUID != null ? proximityUUID.hashCode() : 0);
        h = 31 * h + (major != null ? major : 0);
        return 31 * h + (minor != null ? minor : 0);
    }

    @Override
    public String toString() {
        return "BeaconRegion{" + identifier + ", " + proximityUUID + ", " + major + ", " + minor + "}";
    }
}
