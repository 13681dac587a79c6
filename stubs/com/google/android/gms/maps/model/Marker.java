// Stand-in for Google Play services (Maps): Marker (a marker placed on a GoogleMap).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** Made by GoogleMap.addMarker. Equal only to itself. Info window state lives in the map. */
public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    /** Used by GoogleMap.addMarker; the options are copied. */
    public Marker(GoogleMap map, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** For tests: the icon from the MarkerOptions, or null for the default one. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Opens this marker's info window (closing any other), asking the map's InfoWindowAdapter. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    @Override
    public String toString() {
        return "Marker(" + title + " @ " + position + ")";
    }
}
