package com.zenveza.gmanrainy.emuithemestore;

import android.util.Log;

import com.zenveza.gmanrainy.emuithemestore.enums.DesktopperWallaperEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads wallpapers page by page from the Desktoppr wallpaper API on a background thread and hands
 * each one to onItemLoaded, on that thread. Loading type 1 reads the popular pages in order, type 2
 * a page's worth of random wallpapers each time.
 */
public abstract class DesktopperWallpapersLoader {
    private static final String TAG = "DesktopperLoader";
    private static final String API_WALLPAPERS_LINK = "http://api.desktoppr.example/1/wallpapers";

    private static final int LOADING_TYPE_POPULAR = 1;
    private static final int LOADING_TYPE_RANDOM = 2;
    /**
     * Random wallpapers asked for per page.
     */
    private static final int RANDOM_PAGE_SIZE = 10;

    private int loadingType = LOADING_TYPE_POPULAR;
    /**
     * The last page loaded, 0 before the first.
     */
    private int currentPage = 0;
    private boolean isLoading = false;
    private boolean lastPageLoaded = false;
    /**
     * Grows at each reload, so a page still loading for the old list stops handing on wallpapers.
     */
    private int generation = 0;

    public abstract void onItemLoaded(DesktopperWallaperEnum wallaperEnum);

    /**
     * Loads the first page, unless a page is loading already.
     */
    public synchronized void startLoading() {
        if (isLoading) {
            return;
        }
        currentPage = 0;
        lastPageLoaded = false;
        loadPage(1);
    }

    /**
     * Loads the page after the last one loaded. Does nothing while a page is loading or after the
     * last page.
     */
    public synchronized void loadNextPage() {
        if (isLoading || lastPageLoaded) {
            return;
        }
        loadPage(currentPage + 1);
    }

    /**
     * Starts again from the first page, dropping whatever page is still loading.
     */
    public synchronized void reload() {
        generation++;
        currentPage = 0;
        lastPageLoaded = false;
        loadPage(1);
    }

    /**
     * 1 for popular wallpapers, 2 for random ones; other values are ignored. Takes effect from the
     * next page loaded, so callers reload after it.
     */
    public synchronized void setLoadingType(int loadingType) {
        if (loadingType != LOADING_TYPE_POPULAR && loadingType != LOADING_TYPE_RANDOM) {
            Log.e(TAG, "setLoadingType: unknown type " + loadingType);
            return;
        }
        this.loadingType = loadingType;
    }

    private synchronized boolean isCurrent(int loadGeneration) {
        return loadGeneration == generation;
    }

    /**
     * Records the end of a page's loading; a page loaded for an older generation changes nothing.
     */
    private synchronized void finishPage(int loadGeneration, int page, boolean loaded, boolean isLastPage) {
        if (loadGeneration != generation) {
            return;
        }
        isLoading = false;
        if (loaded) {
            currentPage = page;
            lastPageLoaded = isLastPage;
        }
    }

    private void loadPage(final int page) {
        isLoading = true;
        final int loadGeneration = generation;
        final int type = loadingType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (type == LOADING_TYPE_RANDOM) {
                    loadRandomPage(loadGeneration, page);
                } else {
                    loadPopularPage(loadGeneration, page);
                }
            }
        }).start();
    }

    /**
     * GET <base>?page=N answers {"response":[wallpaper...],"pagination":{"current":N,"next":N+1
     * or null,"pages":P}}.
     */
    private void loadPopularPage(int loadGeneration, int page) {
        boolean loaded = false;
        boolean isLastPage = false;
        try {
            JSONObject pageJson = new JSONObject(Utils.getStringFromLink(API_WALLPAPERS_LINK + "?page=" + page));
            JSONArray wallpapers = pageJson.getJSONArray("response");

            JSONObject pagination = pageJson.optJSONObject("pagination");
            if (pagination == null) {
                isLastPage = wallpapers.length() == 0;
            } else {
                int pages = pagination.optInt("pages", -1);
                isLastPage = pagination.isNull("next") || (pages >= 0 && page >= pages);
            }
            loaded = true;

            for (int i = 0; i < wallpapers.length(); i++) {
                if (!isCurrent(loadGeneration)) {
                    return;
                }
                try {
                    onItemLoaded(parseWallpaper(wallpapers.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "loadPopularPage: wallpaper " + i + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadPopularPage: page " + page + ": " + e.getMessage());
        } finally {
            finishPage(loadGeneration, page, loaded, isLastPage);
        }
    }

    /**
     * GET <base>/random answers {"response":wallpaper}; a page is RANDOM_PAGE_SIZE of them. There
     * is no last page.
     */
    private void loadRandomPage(int loadGeneration, int page) {
        int count = 0;
        try {
            for (int i = 0; i < RANDOM_PAGE_SIZE; i++) {
                if (!isCurrent(loadGeneration)) {
                    return;
                }
                JSONObject randomJson = new JSONObject(Utils.getStringFromLink(API_WALLPAPERS_LINK + "/random"));
                DesktopperWallaperEnum wallpaper = parseWallpaper(randomJson.getJSONObject("response"));
                if (!isCurrent(loadGeneration)) {
                    return;
                }
                onItemLoaded(wallpaper);
                count++;
            }
        } catch (Exception e) {
            // The page ends at the first wallpaper that fails
            Log.e(TAG, "loadRandomPage: page " + page + ": " + e.getMessage());
        } finally {
            finishPage(loadGeneration, page, count > 0, false);
        }
    }

    /**
     * {"id","height","width","likes_count","image":{"url","thumb":{"url"}},"url","uploader"}
     */
    private static DesktopperWallaperEnum parseWallpaper(JSONObject wallpaperJson) throws JSONException {
        JSONObject image = wallpaperJson.getJSONObject("image");
        return new DesktopperWallaperEnum(
                wallpaperJson.getLong("id"),
                wallpaperJson.optLong("height", 0),
                wallpaperJson.optLong("width", 0),
                wallpaperJson.optLong("likes_count", 0),
                image.getString("url"),
                image.getJSONObject("thumb").getString("url"),
                getString(wallpaperJson, "url"),
                getString(wallpaperJson, "uploader"));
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
