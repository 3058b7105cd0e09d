// Stand-in for Google Play services' LocationRequest (fused location needs Google Play services on a
// device): how often updates are wanted, how accurate, and until when.
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = interval / 6;
    private int priority = 102; // balanced power accuracy
    private long expirationTime = Long.MAX_VALUE;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Updates end this long after now (SystemClock.elapsedRealtime). */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        expirationTime = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        return this;
    }

    /** The SystemClock.elapsedRealtime at which updates end. */
    public long getExpirationTime() {
        return expirationTime;
    }
}
