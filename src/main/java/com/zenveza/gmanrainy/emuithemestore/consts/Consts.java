/*
 * Shared constants for the app: server endpoints and outside web pages, local folder and file
 * names, package names, broadcast action and extra keys, intent actions, request codes,
 * notification ids and the runtime permission list. It holds no state or logic, and every member
 * is a public static final value that other classes read directly.
 */
package com.zenveza.gmanrainy.emuithemestore.consts;

public class Consts {
    public static final int SEND_THEME_PADDING_IMAGES = 16;

    public static final String USER_AGENT = "Mozilla/5.0";
    public static final String VERSIONS_JSON_LINK = "http://themes.example/projects/hwtf/android_json/versions.json";
    /**
     * Ends with an open title query parameter, so the title value is meant to be appended directly
     * to this string.
     */
    public static final String UPLOAD_LINK = "http://themes.example/projects/hwtf/info/upload.php?title=";
    public static final String TAGS_JSON_LINK = "http://themes.example/projects/hwtf/android_json/tags.json";
    public static final String PEXELS_LINK = "https://www.pexels.com/";
    public static final String DESKTOPPR_LINK = "https://www.desktoppr.co";
    public static final String ETS_CONTENT_PROVIDER = "http://themes.example/projects/hwtf/info/v2/contentProvider.php";
    public static final String DEFAULT_FONT_LINK = "http://themes.example/projects/hwtf/font/Default EMUI Font.hwt";

    public static final String HWMT_SITE_LINK = "http://forum.example";

    public static final String GOOGLE_PLAY_ETS_KEY    = "https://play.google.com/store/apps/details?id=com.zenveza.gmanrainy.emuithemestoredonate";
    public static final String GOOGLE_PLAY_GMANRAINY_LINK    = "https://play.google.com/store/apps/developer?id=Example+Developer";
    public static final String SOCIAL_FB_LINK = "https://www.facebook.com/example.team/";
    public static final String SOCIAL_VK_LINK = "https://vk.com/example_team";
    public static final String SOCIAL_IG_LINK = "https://www.instagram.com/example_team";
    public static final String SOCIAL_YT_LINK = "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID";

    /**
     * The folder and file names below are relative names, not absolute paths, so whoever uses them
     * supplies the base directory.
     */
    public static final String TEMP_FOLDER            = "EMUIThemeStore";
    public static final String TEMP_FOLDER_ICONS      = "iconsTemp";
    public static final String TEMP_ARCHIVE_ICONS     = "icons";
    public static final String DESCRIPTION_XML        = "description.xml";
    public static final String PREVIEW_FOLDER         = "preview";
    public static final String HWTHEMES_FOLDER        = "HWThemes";
    /**
     * Unlike the other folder names, this one spans two nested directories.
     */
    public static final String HWTHEMES_FOLDER_EMUI8  = "Huawei/Themes";
    public static final String WALLPAPERS_FOLDER      = "ETSWallpapers";

    public static final String TEMEP_THEME_FILE       = "temp_theme.hwt";
    /**
     * Both names end in an underscore and serve as file-name prefixes rather than complete names.
     */
    public static final String TUMBNAIL_FILE_NAME     = "tumbnail_";
    public static final String PREVIEW_FILE_NAME      = "preview_";

    public static final String HMTHEMES_PACKAGE       = "com.huawei.android.thememanager";
    /**
     * Action and extra keys are plain strings, so sender and receiver must both use these same
     * constants to match.
     */
    public static final String AD_BROADCAST_ACTION  = "show_ad_action";
    public static final String AD_BROADCAST_EXTRA_COMMAND = "show_ad_download_click";
    public static final String AD_BROADCAST_EXTRA_TAG = "show_ad_tag";
    public static final String UNLOCKER_APP_PACKAGE  = "com.zenveza.gmanrainy.emuithemestoredonate";
    public static final int SHOW_AD_PERIOD  = 5;

    /**
     * Four manifest permission constants followed by a storage permission-group name, five entries
     * in all.
     */
    public static final String[] PERMISSION_STRING_ARRAY = new String[]{
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.ACCESS_NETWORK_STATE,
        android.Manifest.permission.INTERNET,
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        "android.permission-group.STORAGE"
    };

    public static final boolean UNLOAD_THEMES = true;

    public static final String TELEGRAM_PACKAGE_NAME       = "org.telegram.messenger";

    /**
     * Request codes must stay distinct so that a result returned to the same screen can be matched
     * to the request that started it; here they are 1 and 0.
     */
    public static final int REQUEST_PERMISSION_PHONE_STATE = 1;
    public static final int FILE_SELECT_CODE = 0;

    public static final String OPEN_THEME_MANAGER_ACTION = "open_theme_manager_action";
    /**
     * The two notification ids differ, so the notifications they identify do not replace each
     * other.
     */
    public static final int    NOTIFICATION_THEME_MANAGER = 341231;

    public static final String    WALLPAPER_DOWNLOAD_NOTIFICATION_ACTION = "wallpaper_download_complete_action";
    public static final String    OPEN_WALLPAPER_FOLDER_ACTION = "open_wallpaper_folder_action";
    public static final int       NOTIFICATION_WALLPAPER_FOLDER  = 535224;
}
