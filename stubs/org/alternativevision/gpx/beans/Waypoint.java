// Replacement for the gpxparser bean org.alternativevision.gpx.beans.Waypoint (no registry release):
// a GPX point's latitude and longitude.
package org.alternativevision.gpx.beans;

public class Waypoint {
    private Double latitude;
    private Double longitude;

    public Waypoint() {
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
