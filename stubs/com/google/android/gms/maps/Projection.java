// Stand-in for Google Maps' Projection (the maps library can't run here): turns pixels of the map
// view into LatLngs with a plain Web-Mercator mapping (256px tiles) around the camera target at
// the camera zoom, the target being the view's centre; tilt and bearing are not modelled.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    static final double TILE_SIZE = 256.0;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double worldSize = TILE_SIZE * Math.pow(2.0, camera.zoom);
        double centerX = (camera.target.longitude + 180.0) / 360.0 * worldSize;
        double centerY = mercatorY(camera.target.latitude) * worldSize;
        double x = centerX + (point.x - width / 2.0);
        double y = centerY + (point.y - height / 2.0);
        double longitude = x / worldSize * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    /** Web-Mercator y of a latitude as a fraction of the world's height: 0 at the top, 1 at the bottom. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }
}
