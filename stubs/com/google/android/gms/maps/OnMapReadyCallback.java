// Stand-in for Google Play services (Maps): OnMapReadyCallback (told when a GoogleMap is ready).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
