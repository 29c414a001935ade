package com.zenveza.gmanrainy.emuithemestore.utils;

import android.content.Context;

/**
 * The ad set-up of a screen: building it prepares the interstitial ad for that screen's context.
 */
public class AdUtils {

    public AdUtils(Context context) {
        AdMobHelper.init(context);
    }
}
