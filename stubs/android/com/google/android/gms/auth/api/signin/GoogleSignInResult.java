// Stand-in for GoogleSignInResult of Google Play services (com.google.android.gms, not served by
// any registry reachable here). Written from the app's callers (MainActivity, ProfileActivity):
// only what they use.
package com.google.android.gms.auth.api.signin;

/** The answer of a sign-in: a success holds the signed-in account, a failure holds none. */
public class GoogleSignInResult {
    private final GoogleSignInAccount signInAccount;

    GoogleSignInResult(GoogleSignInAccount signInAccount) {
        this.signInAccount = signInAccount;
    }

    public boolean isSuccess() {
        return signInAccount != null;
    }

    /** The signed-in account, or null when the sign-in failed. */
    public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }
}
