// Stand-in for Google Play services (Maps): CameraUpdate (a camera move made by CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Exactly one of: a whole camera position, bounds with padding, or a zoom level. */
public final class CameraUpdate {
    private static final float MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding, float zoom) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
        this.zoom = zoom;
    }

    /** For tests: the bounds of a newLatLngBounds update, else null. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /** For tests: the padding in pixels of a newLatLngBounds update, else 0. */
    public int getPadding() {
        return padding;
    }

    /**
     * The camera after this update. Bounds centre the camera on them and, when the map's size is
     * known, pick the largest zoom that fits them inside the padding (256 dp world at zoom 0).
     */
    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx, float density) {
        if (position != null) {
            return position;
        }
        CameraPosition.Builder next = new CameraPosition.Builder().target(current.target)
                .zoom(current.zoom).tilt(current.tilt).bearing(current.bearing);
        if (bounds == null) {
            return next.zoom(zoom).build();
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double lngSpan = ne.longitude - sw.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        next.target(new LatLng((sw.latitude + ne.latitude) / 2, sw.longitude + lngSpan / 2));
        double w = (widthPx - 2.0 * padding) / density;
        double h = (heightPx - 2.0 * padding) / density;
        if (w > 0 && h > 0) {
            double latSpan = mercatorY(ne.latitude) - mercatorY(sw.latitude);
            double zx = lngSpan == 0 ? MAX_ZOOM : log2(w / 256 / (lngSpan / 360));
            double zy = latSpan == 0 ? MAX_ZOOM : log2(h / 256 / (latSpan / (2 * Math.PI)));
            next.zoom((float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zx, zy))));
        }
        return next.build();
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    @Override
    public String toString() {
        if (position != null) {
            return "CameraUpdate(" + position + ")";
        }
        if (bounds != null) {
            return "CameraUpdate(" + bounds + ", padding=" + padding + ")";
        }
        return "CameraUpdate(zoom=" + zoom + ")";
    }
}
