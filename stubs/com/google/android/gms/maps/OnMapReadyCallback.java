package com.google.android.gms.maps;

/** Stand-in for Google Play services maps: called when the map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
