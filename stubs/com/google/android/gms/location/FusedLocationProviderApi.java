// Stand-in for Play services' fused location provider (Play services can't run here): hands on to
// Android's LocationManager (GPS_PROVIDER) of the client's application context, so fixes come from
// whatever feeds that LocationManager (under Robolectric, its shadow); updates stop when the
// client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /** The GPS provider's last known fix, or null when there is none. */
    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** Sends GPS fixes to the listener on the main looper until the client disconnects. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                forward, Looper.getMainLooper());
        client.runOnDisconnect(() -> manager.removeUpdates(forward));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        Context context = client.getContext();
        Context app = context.getApplicationContext();
        return (LocationManager) (app != null ? app : context).getSystemService(Context.LOCATION_SERVICE);
    }
}
