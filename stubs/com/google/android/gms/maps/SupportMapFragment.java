// Stand-in for Google Maps' SupportMapFragment (the real map view can't run here): a fragment
// whose view is a plain light FrameLayout, handing its one GoogleMap to getMapAsync callbacks on
// the main looper once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final int MAP_BACKGROUND = 0xFFEAE6DF;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MAP_BACKGROUND);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        useView(view);
        List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : ready) {
            deliver(callback);
        }
    }

    /** Calls back with the map (posted to the main looper) now if the view exists, else once it does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        View view = getView();
        if (view == null) {
            waiting.add(callback);
            return;
        }
        useView(view);
        deliver(callback);
    }

    private void useView(View view) {
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.setView(view);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        handler.post(() -> callback.onMapReady(readyMap));
    }
}
