// Stand-in for Google Play services' map API, whose renderer cannot run here: it keeps the map's state in memory.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
