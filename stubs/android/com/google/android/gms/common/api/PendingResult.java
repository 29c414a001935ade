// Stand-in for PendingResult of Google Play services (com.google.android.gms, not served by any
// registry reachable here). Written from the app's callers (ProfileActivity's sign-out): only what
// they use.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * The result of a call, handed to a callback. The stand-in's calls finish at once, so the result
 * is already known; the callback still runs later, posted to the main looper, as it would when the
 * answer arrives.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    protected R getResult() {
        return result;
    }
}
