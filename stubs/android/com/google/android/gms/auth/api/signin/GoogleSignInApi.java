// Stand-in for the sign-in calls of Google Play services (Auth.GoogleSignInApi of
// com.google.android.gms, not served by any registry reachable here). Written from the app's
// callers (MainActivity, ProfileActivity): only what they use. No Google service is called.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Sign-in without a sign-in service.
 * <ul>
 * <li>{@link #getSignInIntent} asks the system's account picker for a Google account; its answer
 * names the account in {@link #EXTRA_EMAIL}.</li>
 * <li>{@link #getSignInResultFromIntent} answers from the result intent's extras: a success, whose
 * account is then remembered, only when {@link #EXTRA_EMAIL} holds an email;
 * {@link #EXTRA_DISPLAY_NAME} and {@link #EXTRA_PHOTO_URL} (a link, as text) are read too.</li>
 * <li>{@link #silentSignIn} is done, with a success, while an account is remembered (for the whole
 * process), and not done otherwise.</li>
 * <li>{@link #signOut} forgets the account.</li>
 * </ul>
 */
public class GoogleSignInApi {
    /** Result-intent extra: the account's email (the account picker's account-name extra). */
    public static final String EXTRA_EMAIL = AccountManager.KEY_ACCOUNT_NAME;
    /** Result-intent extra: the account's display name. */
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.extra.DISPLAY_NAME";
    /** Result-intent extra: the link of the account's photo, as text. */
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.api.signin.extra.PHOTO_URL";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static volatile GoogleSignInAccount lastSignedInAccount;

    /** An intent for the system's account picker, offering the device's Google accounts. */
    @SuppressWarnings("deprecation")
    public Intent getSignInIntent(GoogleApiClient client) {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[]{GOOGLE_ACCOUNT_TYPE}, false, null, null, null, null);
    }

    /** The sign-in's answer read from the result intent (null, as on a cancel, is a failure). */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null);
        }
        String email = data.getStringExtra(EXTRA_EMAIL);
        if (TextUtils.isEmpty(email)) {
            return new GoogleSignInResult(null);
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(email,
                data.getStringExtra(EXTRA_DISPLAY_NAME),
                TextUtils.isEmpty(photoUrl) ? null : Uri.parse(photoUrl));
        lastSignedInAccount = account;
        return new GoogleSignInResult(account);
    }

    /** Done with the remembered account when there is one; not done, holding a failure, otherwise. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = lastSignedInAccount;
        return new OptionalPendingResult<>(new GoogleSignInResult(account), account != null);
    }

    /** Forgets the remembered account; the callback, posted to the main looper, gets a success. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        lastSignedInAccount = null;
        return new PendingResult<>(new Status());
    }
}
