package com.zenveza.gmanrainy.emuithemestore;

import android.content.Context;
import android.util.Log;

import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.consts.SettingsConsts;
import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.NetworkHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one page of themes from the theme server and hands each one on. Everything runs on the
 * caller's thread, so a screen must call startLoading off its main thread.
 */
public abstract class ThemesLoader {
    private static final String TAG = "ThemesLoader";
    /**
     * Themes asked for per page.
     */
    private static final int THEMES_COUNT = 20;
    /**
     * The requestTo value of the themes request, and the key of the themes array in its answer.
     */
    private static final String THEMES_JSON_NAME = "themes";

    private Context context;
    private int page;
    /**
     * The search text first (null for none), then the tags. A null list means no search.
     */
    private List<String> filters;

    public ThemesLoader(Context context, int page, List<String> filters) {
        this.context = context;
        this.page = page;
        this.filters = filters;
    }

    /**
     * The first page, unfiltered.
     */
    public ThemesLoader(Context context) {
        this(context, 0, null);
    }

    /**
     * Called for each theme of the answer, in order; index counts the themes handed on from 0.
     */
    public abstract void itemLoadedListener(int index, ThemeEnum theme);

    /**
     * Called once at the end with the number of themes handed on, also when loading failed (0).
     */
    public abstract void endLoadingThemes(int count);

    /**
     * Asks for the themes and hands them on; always ends with endLoadingThemes.
     */
    public void startLoading() {
        int count = 0;
        try {
            JSONObject themesJsonObject = getThemesJsonObject(Consts.ETS_CONTENT_PROVIDER, THEMES_JSON_NAME);
            JSONArray themesJsonArray = themesJsonObject.getJSONArray(THEMES_JSON_NAME);
            for (int i = 0; i < themesJsonArray.length(); i++) {
                ThemeEnum theme;
                try {
                    theme = parseTheme(themesJsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    // A broken entry is skipped; the others still load
                    Log.e(TAG, "startLoading: theme " + i + ": " + e.getMessage());
                    continue;
                }
                itemLoadedListener(count, theme);
                count++;
            }
        } catch (Exception e) {
            Log.e(TAG, "startLoading: " + e.getMessage());
        }
        endLoadingThemes(count);
    }

    /**
     * Asks the theme server at link for one page of themes (requestTo name) with the search, the
     * page and the emui_version and order_by settings, and returns its answer.
     */
    public JSONObject getThemesJsonObject(String link, String name) throws JSONException {
        List<String> searchFilters = filters;
        if (searchFilters == null || searchFilters.isEmpty()) {
            searchFilters = new ArrayList<>();
            searchFilters.add(null);
        }
        String answer = NetworkHelper.sendRequestInRsa(link, name,
                NetworkHelper.getThemesMapParams(searchFilters, page,
                        Utils.prefRead(context, SettingsConsts.PREF_EMUI_VERSION, "0"),
                        Utils.prefRead(context, SettingsConsts.PREF_ORDER_BY, "id"),
                        THEMES_COUNT));
        if (answer == null) {
            throw new JSONException("No answer from " + link);
        }
        return new JSONObject(answer);
    }

    private static ThemeEnum parseTheme(JSONObject themeJson) throws JSONException {
        return new ThemeEnum(
                themeJson.getInt("id"),
                getString(themeJson, "title"),
                getString(themeJson, "version"),
                getString(themeJson, "upload_date"),
                getString(themeJson, "preview_link"),
                getString(themeJson, "download_link"),
                getString(themeJson, "emui_version"),
                getString(themeJson, "author"),
                getString(themeJson, "designer"),
                getString(themeJson, "downloads"),
                getString(themeJson, "likes"),
                themeJson.optInt("count_previews", 0),
                themeJson.optLong("size", 0));
    }

    /**
     * The text of key, "" when it is missing or null.
     */
    private static String getString(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return "";
        }
        return jsonObject.optString(key, "");
    }
}
