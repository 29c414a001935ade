// Stand-in for GoogleApiClient of Google Play services (com.google.android.gms, not served by any
// registry reachable here). Written from the app's callers (MainActivity, ProfileActivity,
// GoogleLoginImpl): only what they use. No Google service is called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection sign-in calls go through. {@link #connect()} succeeds without asking anyone: the
 * client becomes connected in a task posted to the main looper, which then calls onConnected of
 * every registered callback. A callback registered on a client already connected gets its
 * onConnected posted to the main looper too. The client never disconnects.
 */
public class GoogleApiClient {

    /** Told when the client has connected (and, never in this stand-in, when it is suspended). */
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    private final Handler mainHandler;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private boolean connecting = false;
    private boolean connected = false;

    public GoogleApiClient(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /** Starts connecting; does nothing when connected or already connecting. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public void registerConnectionCallbacks(final ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
        if (connected) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onConnected(null);
                }
            });
        }
    }
}
