// Stand-in for InterstitialAd of the Google Mobile Ads SDK (com.google.android.gms.ads, not served
// by any registry reachable here). Written from the app's caller (AdMobHelper): only what it
// uses. It loads nothing from anywhere and shows nothing: it counts and logs each ad "shown".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad. {@link #loadAd()} has one ready at once; {@link #show()} uses up the loaded ad,
 * adds one to the process-wide count read by {@link #getShownCount()} and logs it.
 */
public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private static int shownCount = 0;

    private final Context context;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
    }

    public void loadAd() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad (only counts and logs it); does nothing when none is loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        int count;
        synchronized (InterstitialAd.class) {
            count = ++shownCount;
        }
        Log.i(TAG, "interstitial ad shown in " + context.getPackageName() + " (" + count + " so far)");
    }

    /** How many ads were shown in this process. */
    public static synchronized int getShownCount() {
        return shownCount;
    }
}
