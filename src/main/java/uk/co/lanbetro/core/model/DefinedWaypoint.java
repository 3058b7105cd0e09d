/*
 * Holds a trail waypoint's name and summary and sets its position through the inherited Waypoint
 * setters. The place bundle id is the only mutable field. It stays null until assigned, as
 * TrailBundle does for waypoints read from metadata.
 */
package uk.co.lanbetro.core.model;

import org.alternativevision.gpx.beans.Waypoint;

/**
 * A named trail waypoint, optionally linked to the place bundle it stands for.
 */
public class DefinedWaypoint extends Waypoint {

    private final String mName;
    private final String mSummary;
    private String mPlaceBundleId;

    public DefinedWaypoint(String name, String summary, double latitude, double longitude) {
        mName = name;
        mSummary = summary;
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public String getName() {
        return mName;
    }

    public String getSummary() {
        return mSummary;
    }

    public String getPlaceBundleId() {
        return mPlaceBundleId;
    }

    public void setPlaceBundleId(String placeBundleId) {
        mPlaceBundleId = placeBundleId;
    }
}
