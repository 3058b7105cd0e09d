// Stand-in for the Google Maps SDK's OnMapReadyCallback (the SDK needs Google Play services on a
// device): told when SupportMapFragment's map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
