// Stand-in for Google Maps' Marker (the maps library can't run here): a pin kept in its
// GoogleMap's list, with position, texts, tag, icon and an info window whose state tests can read.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final BitmapDescriptor icon;
    private LatLng position;
    private String title;
    private String snippet;
    private Object tag;
    private boolean removed;
    private boolean infoWindowShown;
    private View infoWindowView;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.icon = options.getIcon();
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** The icon given in the MarkerOptions, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Takes the marker off its map; does nothing if it is already off. */
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        infoWindowShown = false;
        infoWindowView = null;
        map.markerRemoved(this);
    }

    /**
     * Opens this marker's info window (closing any other one on the map): asks the map's
     * InfoWindowAdapter for getInfoWindow, then getInfoContents if that gave null, and keeps the view.
     */
    public void showInfoWindow() {
        if (removed) {
            return;
        }
        map.infoWindowOpening(this);
        View view = null;
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        infoWindowView = view;
        infoWindowShown = true;
    }

    /** Closes the info window if it is open, telling the map's OnInfoWindowCloseListener. */
    public void hideInfoWindow() {
        if (!infoWindowShown) {
            return;
        }
        infoWindowShown = false;
        infoWindowView = null;
        map.infoWindowClosed(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The view the adapter gave for the open info window, or null (closed, or no adapter view). */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
