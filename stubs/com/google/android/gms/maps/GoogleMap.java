// Stand-in for Google Maps' GoogleMap (a renderer that can't run here): keeps markers, polylines,
// listeners and the camera in memory; camera moves apply at once. Tests can read the markers,
// polylines and info-window adapter, and tap a marker or its info window as a user would.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        /** Returns true when it handled the tap, so the map does not centre and open the info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private View view;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private boolean indoorEnabled = true;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowCloseListener infoWindowCloseListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** A map drawn into this view (the SupportMapFragment's view). */
    public GoogleMap(View view) {
        this.view = view;
    }

    void setView(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition, viewWidth(), viewHeight());
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves at once, then calls the callback's onFinish if there is one. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, viewWidth(), viewHeight());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        for (Polyline polyline : new ArrayList<>(polylines)) {
            polyline.remove();
        }
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        infoWindowCloseListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Hands the callback a bitmap of the map view's size (at least 1x1) with the view drawn on it. */
    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, viewWidth()), Math.max(1, viewHeight()),
                Bitmap.Config.ARGB_8888);
        if (view != null) {
            view.draw(new Canvas(bitmap));
        }
        callback.onSnapshotReady(bitmap);
    }

    // For tests: what is on the map, and taps as the renderer would report them.

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /**
     * A tap on the marker: closes another marker's open info window, then asks the marker-click
     * listener; if there is none or it returns false, centres the camera on the marker and opens
     * its info window.
     */
    public void clickMarker(Marker marker) {
        infoWindowOpening(marker);
        boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!handled) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /** A tap on the marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    // Called by Marker and Polyline, which live in another package.

    /** Drops a removed marker from the map. */
    public void markerRemoved(Marker marker) {
        markers.remove(marker);
    }

    /** Drops a removed polyline from the map. */
    public void polylineRemoved(Polyline polyline) {
        polylines.remove(polyline);
    }

    /** Only one info window is open at a time: closes the others before this marker's opens. */
    public void infoWindowOpening(Marker marker) {
        for (Marker other : new ArrayList<>(markers)) {
            if (other != marker) {
                other.hideInfoWindow();
            }
        }
    }

    /** Tells the OnInfoWindowCloseListener that the marker's info window closed. */
    public void infoWindowClosed(Marker marker) {
        if (infoWindowCloseListener != null) {
            infoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    private int viewWidth() {
        return view == null ? 0 : view.getWidth();
    }

    private int viewHeight() {
        return view == null ? 0 : view.getHeight();
    }
}
