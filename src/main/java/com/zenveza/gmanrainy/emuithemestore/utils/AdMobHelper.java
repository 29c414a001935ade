package com.zenveza.gmanrainy.emuithemestore.utils;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

/**
 * One interstitial ad for the whole app. init prepares it; show shows it when it is loaded and
 * loads the next one, so every call after init finds an ad ready.
 */
public class AdMobHelper {
    private static InterstitialAd interstitialAd = null;

    public static void init(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.loadAd();
    }

    /** Does nothing before init or while no ad is loaded. */
    public static void show() {
        if (interstitialAd == null) {
            return;
        }
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialAd.loadAd();
        }
    }
}
