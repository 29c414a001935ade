// Stand-in for SignInButton of Google Play services (com.google.android.gms, not served by any
// registry reachable here). Written from the app's callers (ProfileActivity and the
// activity_profile layout): only what they use.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A plain button reading "Sign in" (unless the layout gives it a text); the caller wires its tap. */
public class SignInButton extends Button {
    private static final String DEFAULT_LABEL = "Sign in";

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText(DEFAULT_LABEL);
        }
    }
}
