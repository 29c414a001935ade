// Stand-in for OptionalPendingResult of Google Play services (com.google.android.gms, not served
// by any registry reachable here). Written from the app's callers (MainActivity, ProfileActivity):
// only what they use.
package com.google.android.gms.common.api;

/**
 * A {@link PendingResult} that may already hold its answer ({@link #isDone()}), read with
 * {@link #get()}. The stand-in's silent sign-in is done when it remembers an account; when it is
 * not done, {@link #get()} and the callback hand on the failed result.
 */
public class OptionalPendingResult<R> extends PendingResult<R> {
    private final boolean done;

    public OptionalPendingResult(R result, boolean done) {
        super(result);
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public R get() {
        return getResult();
    }
}
