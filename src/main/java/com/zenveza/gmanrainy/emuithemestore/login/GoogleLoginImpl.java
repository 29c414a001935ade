package com.zenveza.gmanrainy.emuithemestore.login;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Holds the Google sign-in client of one screen and the account signed in, which is held once for
 * the app, so every screen sees a sign-in made on another. The client starts connecting as soon as
 * it is built, so callbacks registered on it are told when it is connected.
 */
public class GoogleLoginImpl {
    private final GoogleApiClient googleApiClient;
    private static GoogleSignInAccount googleSignInAccount = null;

    /**
     * The request code is the one the screen starts the sign-in with; the screens keep it
     * themselves and handle the result in their onActivityResult.
     */
    public GoogleLoginImpl(Context context, int requestCode) {
        googleApiClient = new GoogleApiClient(context);
        googleApiClient.connect();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /** The signed-in account, null until one is set. */
    public GoogleSignInAccount getGoogleSignInAccount() {
        return googleSignInAccount;
    }

    public void setGoogleSignInAccount(GoogleSignInAccount googleSignInAccount) {
        GoogleLoginImpl.googleSignInAccount = googleSignInAccount;
    }
}
