// Stand-in for Auth of Google Play services (com.google.android.gms, not served by any registry
// reachable here). Written from the app's callers (MainActivity, ProfileActivity): only what they
// use.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

/** Entry point of the sign-in calls. */
public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
