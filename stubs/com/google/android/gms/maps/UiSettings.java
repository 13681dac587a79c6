// Stand-in for Google Play services (Maps): UiSettings (map toolbar and gesture switches).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    /** For tests: the last value given to setAllGesturesEnabled (true by default). */
    public boolean isAllGesturesEnabled() {
        return allGesturesEnabled;
    }
}
