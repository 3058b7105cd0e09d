// Stand-in for Google Play services' LocationSettingsResponse (needs Google Play services on a
// device): the answer to a location settings check that passed.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
