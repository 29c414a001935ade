package com.zenveza.gmanrainy.emuithemestore;

/**
 * State of the running app shared by the screens: the device's EMUI version and the signed-in
 * user.
 */
public class UserData {
    /**
     * The device's EMUI major version (3, 4, 5, 8...), 0 when it is not an EMUI device. Set by
     * MainActivity at start.
     */
    public static int emuiVersionCode = 0;

    public static boolean userIsConnected = false;
    /**
     * Null while no user is signed in.
     */
    public static String userEmail = null;

    /**
     * Screenshot openings since the last ad; the theme holders show an ad at 5 and reset it.
     */
    public static int countShownThemes = 0;
}
