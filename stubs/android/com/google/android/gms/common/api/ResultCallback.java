// Stand-in for ResultCallback of Google Play services (com.google.android.gms, not served by any
// registry reachable here). Written from the app's callers (ProfileActivity): only what they use.
package com.google.android.gms.common.api;

/** Receives the result of a {@link PendingResult}, on the main thread. */
public interface ResultCallback<R> {
    void onResult(R result);
}
