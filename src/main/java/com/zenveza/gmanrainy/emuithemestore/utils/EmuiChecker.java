package com.zenveza.gmanrainy.emuithemestore.utils;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the EMUI version of the device from its system properties.
 */
public class EmuiChecker {
    private static final String TAG = "EmuiChecker";
    private static final String EMUI_VERSION_PROPERTY = "ro.build.version.emui";
    /**
     * The property reads like "EmotionUI_5.0" or "EmotionUI_8.0.0"; the group is the major version.
     */
    private static final Pattern EMUI_VERSION_PATTERN = Pattern.compile("EmotionUI[_ ]?(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the EMUI major version, for example 5 for "EmotionUI_5.0" and 8 for
     * "EmotionUI_8.0.0", or 0 when the property is absent or does not name an EMUI version.
     */
    public static int getEmuiVersion() {
        String emuiVersion = getSystemProperty(EMUI_VERSION_PROPERTY);
        if (emuiVersion == null) {
            return 0;
        }
        Matcher matcher = EMUI_VERSION_PATTERN.matcher(emuiVersion.trim());
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                Log.e(TAG, "getEmuiVersion: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * android.os.SystemProperties is hidden from the SDK, so its get method is reached by
     * reflection. Returns null when it cannot be read; an unset property reads as "".
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            Log.e(TAG, "getSystemProperty: " + e.getMessage());
            return null;
        }
    }
}
