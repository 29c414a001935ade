/*
 * Builds request parameter maps and posts them to a server over HTTP through one shared
 * OkHttpClient. A caller takes a map from one of the get...MapParams builders and passes it, with
 * a target name, to sendRequestInRsa. That method wraps both in JSON, encrypts the JSON through
 * RSACryptUtils and hands the text to sendRequest, which also accepts an already prepared body.
 * Failed encryption and I/O errors come back as null rather than as exceptions, so callers must
 * check the result.
 */
package com.zenveza.gmanrainy.emuithemestore.utils;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class NetworkHelper {

    static final String TAG = "NetworkHelper";

    /**
     * All calls share this one client, so its connection pool is reused. execute() is synchronous,
     * so callers must not run on the Android main thread.
     */
    private static OkHttpClient client = new OkHttpClient();

    /**
     * The JSON goes through Utils.fixUrl and is then RSA-encrypted as a single block and
     * Base64-encoded. JSON too long for one block fails inside rsaEncryptInBase; then nothing is
     * sent and null is returned, as for a failed request.
     */
    public static String sendRequestInRsa(final String URL, final String requestTo, final Map<String, String> params) {
        String jstr = createJsonString(requestTo, params);
        Log.i(TAG, jstr);
        String encrypted = RSACryptUtils.rsaEncryptInBase(Utils.fixUrl(jstr));
        return encrypted != null ? sendRequest(URL, encrypted) : null;
    }

    /**
     * Posts postStr as a UTF-8 text/plain body and blocks until the whole response body is read.
     * The HTTP status is not checked, so an error page's body is returned like any other; only an
     * IOException gives null.
     */
    public static String sendRequest(final String URL, final String postStr) {
        RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), postStr);

        Request request = new Request.Builder()
                .url(URL)
                .post(body)
                .build();

        try {
            return client.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Map<String, String> getThemesMapParams(final List<String> filters, final int page,
                                                         final String emui_version, final String order_by,
                                                         final int themes_count) {
        Map<String, String> params = new HashMap<>();

        // filters must hold at least one element: index 0 is the search text, with null meaning an
        // empty search, and the rest are tags. Example: ["cat", "dark", "blue"] gives search "cat"
        // and tags "dark,blue"; with a single element no "tags" key is added.
        if (filters.get(0) == null)
            params.put("search", fixUrl(""));
        else
            params.put("search", fixUrl(filters.get(0)));

        StringBuilder tags = new StringBuilder();
        for (int i = 1; i < filters.size(); i++){
            tags.append(filters.get(i) + ",");
        }
        String tags_filter = tags.toString();
        if (tags_filter.length() != 0){
            // Drops the trailing comma left by the loop.
            tags_filter = tags_filter.substring(0, tags_filter.length() - 1);
        }

        if (!tags_filter.equals("")) {
            params.put("tags", tags_filter);
        }
        params.put("page", fixUrl(page + ""));

        params.put("emui_version", fixUrl(emui_version));
        params.put("order_by", fixUrl(order_by));
        params.put("themes_count", fixUrl(themes_count + ""));

        return params;
    }

    public static Map<String, String> getInsertThemeMapParams(final String guid, final String theme_name,
                                                              final String tags, final String version,
                                                              final int images_count) {
        Map<String, String> params = new HashMap<>();

        params.put("uniqid", fixUrl(guid));
        params.put("title", fixUrl(theme_name));
        params.put("tags", fixUrl(tags));
        params.put("version", fixUrl(version));
        params.put("count_previews", fixUrl(images_count + ""));
        return params;
    }

    public static Map<String, String> getDownloadCounterMapParams(final int id) {
        Map<String, String> params = new HashMap<>();

        // The id is sent as its decimal text; digits contain no space or ampersand, so fixUrl
        // would not change it.
        params.put("id", id + "");

        return params;
    }

    public static Map<String, String> getCheckThemeExistMapParams(final String title, final String author,
                                                                  final String version) {
        Map<String, String> params = new HashMap<>();

        params.put("title", fixUrl(title));
        params.put("author", fixUrl(author));
        params.put("version", fixUrl(version));

        return params;
    }

    public static Map<String, String> getUserRegisterMapParams(final String user_email){
        Map<String, String> params = new HashMap<>();

        // Keys with empty values act as flags that name the action; the email goes in without
        // escaping.
        params.put("user_register", "");
        params.put("user_email", user_email);

        return params;
    }

    public static Map<String, String> getUserFollowedThemesMapParams(final String user_email){
        Map<String, String> params = new HashMap<>();

        params.put("user_follows", "");
        params.put("get_follows", "");

        params.put("user_email", user_email);

        return params;
    }


    public static Map<String, String> getSetFollowThemeMapParams(final String user_email,
                                                                 final int theme_id){
        Map<String, String> params = new HashMap<>();

        params.put("user_follows", "");
        params.put("set_follow", "");
        params.put("user_email", user_email);
        params.put("theme_id", theme_id+"");

        return params;
    }


    public static Map<String, String> getUnsetFollowThemeMapParams(final String user_email,
                                                                 final int theme_id){
        Map<String, String> params = new HashMap<>();

        params.put("user_follows", "");
        params.put("unset_follow", "");
        params.put("user_email", user_email);
        params.put("theme_id", theme_id+"");

        return params;
    }

    /**
     * Produces {"requestTo":..., "params":{...}} and escapes the whole text once more. Values the
     * builders already escaped are unchanged by this second pass, because fixUrl leaves '%' alone.
     * Key order follows HashMap iteration. A null map omits "params", and a JSON error returns
     * null.
     */
    private static String createJsonString(final String requestTo, final Map<String, String> rawParams){
        try {
            JSONObject requestJson = new JSONObject();
            {
                requestJson.put("requestTo", requestTo);
                JSONObject paramsJson = new JSONObject();
                if (rawParams != null) {
                    for (String key : rawParams.keySet()) {
                        paramsJson.put(key, rawParams.get(key));
                    }
                    requestJson.put("params", paramsJson);
                }
            }
            return fixUrl(requestJson.toString());
        } catch (Exception e){
            return null;
        }
    }

    // Escapes spaces and ampersands for use in request parameters.
    private static String fixUrl(String str) {
        return str.replaceAll(" ", "%20").replaceAll("&", "%26");
    }
}
