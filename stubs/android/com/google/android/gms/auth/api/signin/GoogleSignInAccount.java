// Stand-in for GoogleSignInAccount of Google Play services (com.google.android.gms, not served by
// any registry reachable here). Written from the app's callers (ProfileActivity, MainActivity,
// GoogleLoginImpl): only what they use.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** A signed-in account: its email, and the display name and photo link when known. */
public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, String displayName, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    /** The account's name, or null when unknown. */
    public String getDisplayName() {
        return displayName;
    }

    /** The link of the account's photo, or null when unknown. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
