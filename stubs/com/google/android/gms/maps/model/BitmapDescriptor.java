// Stand-in for Google Play services (Maps): BitmapDescriptor (a marker icon).
package com.google.android.gms.maps.model;

/** Only default (coloured) markers exist here; the hue tells them apart. */
public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** For tests: the hue given to BitmapDescriptorFactory.defaultMarker. */
    public float getHue() {
        return hue;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor(hue=" + hue + ")";
    }
}
