// Stand-in for Google Maps' CameraUpdate (the maps library can't run here): a camera move made by
// CameraUpdateFactory, turned into a new CameraPosition when the GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final float MIN_ZOOM = 0f;
    static final float MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, from the current camera and the map view's size in pixels. */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        }
        // Bounds: the largest zoom at which the box, in 256px Web-Mercator tiles, fits inside the
        // view less the padding on each side.
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double xFraction = lngSpan / 360.0;
        double yFraction = Math.abs(Projection.mercatorY(bounds.southwest.latitude)
                - Projection.mercatorY(bounds.northeast.latitude));
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double zoom = MAX_ZOOM;
        if (xFraction > 0) {
            zoom = Math.min(zoom, log2(availableWidth / (Projection.TILE_SIZE * xFraction)));
        }
        if (yFraction > 0) {
            zoom = Math.min(zoom, log2(availableHeight / (Projection.TILE_SIZE * yFraction)));
        }
        zoom = Math.max(MIN_ZOOM, zoom);
        return new CameraPosition(bounds.getCenter(), (float) zoom, 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
