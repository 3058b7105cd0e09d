// Stand-in for Google Play services' LocationListener (fused location needs Google Play services on a
// device): receives one location.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
