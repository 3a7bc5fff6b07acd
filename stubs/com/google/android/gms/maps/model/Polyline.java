// Stand-in for Google Maps' Polyline (the maps library can't run here): a line kept in its
// GoogleMap's list with its points and width.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final List<LatLng> points;
    private final float width;
    private boolean removed;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = options.getPoints();
        this.width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    /** Takes the line off its map; does nothing if it is already off. */
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        map.polylineRemoved(this);
    }
}
