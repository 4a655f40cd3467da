// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps): map rendering is not
// rebuilt here; SupportMapFragment calls it with its GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
