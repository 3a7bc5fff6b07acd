// Stand-in for Play services' GoogleApiClient (Play services can't run here): connect() reports
// onConnected(null) from the main looper, as a real client connects asynchronously; disconnect()
// undoes what was registered through the client (the fused location updates).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private final Runnable connectTask = this::finishConnecting;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(connectTask);
    }

    private void finishConnecting() {
        connecting = false;
        connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(connectTask);
        connecting = false;
        connected = false;
        List<Runnable> actions = new ArrayList<>(disconnectActions);
        disconnectActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** The context the client was built with (used by the location stand-in). */
    public Context getContext() {
        return context;
    }

    /** Runs the action on the next disconnect() (used by the location stand-in to stop updates). */
    public void runOnDisconnect(Runnable action) {
        disconnectActions.add(action);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The added APIs are kept but never used, and connecting succeeds whatever they are,
         * unlike Play services, where the client connects to each added API.
         */
        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Failure listeners are only stored; this stub's connect always succeeds, so
         * onConnectionFailed is never called, whereas the Play services client reports a
         * ConnectionResult to them when a connection fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
