package com.zenveza.gmanrainy.emuithemestore.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.consts.SettingsConsts;
import com.zenveza.gmanrainy.emuithemestore.views.WallpaperItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Settings, files, network, Android and bitmap helpers shared by the whole app.
 */
public class Utils {
    private static final String TAG = "Utils";

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Width of the preview_compressed_N.jpg copies that unpackHwt makes.
     */
    private static final int COMPRESSED_PREVIEW_WIDTH = 512;
    private static final int COMPRESSED_PREVIEW_QUALITY = 85;
    private static final String COMPRESSED_PREVIEW_FILE_NAME = "preview_compressed_";
    private static final String HWTHEME_XML_TAG = "HwTheme";

    /** Settings */

    /**
     * Reads a setting, "false" when it was never written.
     */
    public static String prefRead(Context context, String key) {
        return prefRead(context, key, "false");
    }

    /**
     * Reads a setting, defaultValue (null allowed) when it was never written.
     */
    public static String prefRead(Context context, String key, String defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        try {
            return preferences.getString(key, defaultValue);
        } catch (ClassCastException e) {
            // A value stored as another type is read back as its text
            Object value = preferences.getAll().get(key);
            return value != null ? String.valueOf(value) : defaultValue;
        }
    }

    /**
     * Every setting is stored as a String, numbers included.
     */
    public static void prefWrite(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void prefWrite(Context context, String key, int value) {
        prefWrite(context, key, String.valueOf(value));
    }

    public static void prefWrite(Context context, String key, long value) {
        prefWrite(context, key, String.valueOf(value));
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SettingsConsts.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Files */

    /**
     * The absolute path of the external storage root, without a trailing separator.
     */
    public static String getExternalPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Creates the folder name inside parent, with any missing parents. True when it exists
     * afterwards.
     */
    public static boolean createDir(String parent, String name) {
        File dir = new File(parent, name);
        if (dir.isDirectory()) {
            return true;
        }
        if (!dir.mkdirs()) {
            Log.e(TAG, "createDir: can't create " + dir.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * Deletes the file or folder at path, with everything below it. A missing path is left alone.
     */
    public static void deleteFiles(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "deleteFiles: can't delete " + file.getAbsolutePath());
        }
    }

    /**
     * Copies source over destination, creating destination's folder when missing. Copying a file
     * onto itself does nothing, since opening the destination would empty the source first.
     */
    public static void copy(File source, File destination) throws IOException {
        if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
            return;
        }
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Can't create folder " + parent.getAbsolutePath());
        }
        InputStream inputStream = new FileInputStream(source);
        try {
            OutputStream outputStream = new FileOutputStream(destination);
            try {
                copyStream(inputStream, outputStream);
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * The files (not folders) directly inside dir, sorted by name; empty when dir has none or is
     * not a folder.
     */
    public static List<File> getFilesList(File dir) {
        List<File> files = new ArrayList<>();
        for (String path : getListFiles(dir)) {
            files.add(new File(path));
        }
        return files;
    }

    /**
     * The paths of the files (not folders) directly inside dir, sorted by name. Never null: empty
     * when dir has none or is not a folder.
     */
    public static String[] getListFiles(File dir) {
        File[] children = dir.listFiles(File::isFile);
        if (children == null) {
            return new String[0];
        }
        String[] paths = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            paths[i] = children[i].getAbsolutePath();
        }
        Arrays.sort(paths);
        return paths;
    }

    /**
     * The files directly inside the temp folder, sorted by name.
     */
    public static List<File> getFilesFromTemp() {
        return getFilesList(getTempFolder());
    }

    static File getTempFolder() {
        return new File(getExternalPath(), Consts.TEMP_FOLDER);
    }

    /**
     * Unzips the .hwt theme at uri into the temp folder: its description.xml, and each image of
     * its preview folder as preview_N.jpg with a 512 px wide preview_compressed_N.jpg, plus
     * tumbnail_0.jpg (a copy of preview_compressed_0.jpg). Previews are numbered from 0 in the
     * order of their names in the archive. True when the archive held description.xml.
     */
    public static boolean unpackHwt(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        File tempFolder = getTempFolder();
        if (!tempFolder.exists() && !tempFolder.mkdirs()) {
            Log.e(TAG, "unpackHwt: can't create " + tempFolder.getAbsolutePath());
            return false;
        }

        boolean descriptionFound = false;
        // Archives list their entries in any order; numbering by name keeps it the same each time
        Map<String, byte[]> previews = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return false;
            }
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName().replace('\\', '/');
                if (name.equalsIgnoreCase(Consts.DESCRIPTION_XML)) {
                    OutputStream outputStream = new FileOutputStream(new File(tempFolder, Consts.DESCRIPTION_XML));
                    try {
                        copyStream(zipInputStream, outputStream);
                    } finally {
                        outputStream.close();
                    }
                    descriptionFound = true;
                } else if (isPreviewImage(name)) {
                    previews.put(name, readStream(zipInputStream));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unpackHwt: " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "unpackHwt: " + e.getMessage());
            }
        }

        int previewNumber = 0;
        for (byte[] data : previews.values()) {
            if (savePreview(tempFolder, previewNumber, data)) {
                previewNumber++;
            }
        }

        return descriptionFound;
    }

    /**
     * An image directly inside the archive's preview folder.
     */
    private static boolean isPreviewImage(String entryName) {
        String prefix = Consts.PREVIEW_FOLDER + "/";
        if (!entryName.toLowerCase().startsWith(prefix)) {
            return false;
        }
        String fileName = entryName.substring(prefix.length()).toLowerCase();
        if (fileName.isEmpty() || fileName.contains("/")) {
            return false;
        }
        return fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png")
                || fileName.endsWith(".webp");
    }

    /**
     * Writes preview_N.jpg (the original bytes when they are a JPEG already) and the 512 px wide
     * preview_compressed_N.jpg, and tumbnail_0.jpg for the first one. False when the data is not
     * an image.
     */
    private static boolean savePreview(File folder, int number, byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            Log.e(TAG, "savePreview: preview " + number + " is not an image");
            return false;
        }
        try {
            File previewFile = new File(folder, Consts.PREVIEW_FILE_NAME + number + ".jpg");
            boolean isJpeg = data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
            if (isJpeg) {
                writeBytes(previewFile, data);
            } else {
                writeBitmap(previewFile, bitmap, Bitmap.CompressFormat.JPEG, 95);
            }

            int compressedHeight = Math.max(1, Math.round((float) bitmap.getHeight() * COMPRESSED_PREVIEW_WIDTH / bitmap.getWidth()));
            Bitmap compressed = Bitmap.createScaledBitmap(bitmap, COMPRESSED_PREVIEW_WIDTH, compressedHeight, true);
            ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
            compressed.compress(Bitmap.CompressFormat.JPEG, COMPRESSED_PREVIEW_QUALITY, compressedStream);
            byte[] compressedData = compressedStream.toByteArray();
            if (compressed != bitmap) {
                compressed.recycle();
            }

            writeBytes(new File(folder, COMPRESSED_PREVIEW_FILE_NAME + number + ".jpg"), compressedData);
            if (number == 0) {
                writeBytes(new File(folder, Consts.TUMBNAIL_FILE_NAME + "0.jpg"), compressedData);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "savePreview: " + e.getMessage());
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The text of the temp folder's description.xml, "" when it can't be read.
     */
    public static String readXmlFromFile(Context context) {
        File descriptionFile = new File(getTempFolder(), Consts.DESCRIPTION_XML);
        try {
            InputStream inputStream = new FileInputStream(descriptionFile);
            try {
                String xml = new String(readStream(inputStream), "UTF-8");
                // A byte order mark ahead of the declaration stops the parser
                if (xml.startsWith("\uFEFF")) {
                    xml = xml.substring(1);
                }
                return xml;
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "readXmlFromFile: " + e.getMessage());
            return "";
        }
    }

    /**
     * A pull parser set on the xml text.
     */
    public static XmlPullParser prepareXpp(String xml) throws XmlPullParserException {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));
        return xpp;
    }

    /**
     * One ContentValues per element directly under HwTheme, in document order: "name" holds the
     * element's name and "value" its trimmed text.
     */
    public static List<ContentValues> parseXmlString(XmlPullParser xpp) throws XmlPullParserException, IOException {
        List<ContentValues> contentValuesList = new ArrayList<>();
        int themeDepth = -1;
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if (themeDepth == -1) {
                    if (HWTHEME_XML_TAG.equalsIgnoreCase(xpp.getName())) {
                        themeDepth = xpp.getDepth();
                    }
                } else if (xpp.getDepth() == themeDepth + 1) {
                    String name = xpp.getName();
                    String value = readElementText(xpp);

                    ContentValues contentValues = new ContentValues(2);
                    contentValues.put("name", name);
                    contentValues.put("value", value);
                    contentValuesList.add(contentValues);
                }
            } else if (eventType == XmlPullParser.END_TAG && xpp.getDepth() == themeDepth) {
                themeDepth = -1;
            }
            eventType = xpp.next();
        }
        return contentValuesList;
    }

    /**
     * Reads up to the end tag of the element the parser stands on and returns its text, nested
     * elements' text included.
     */
    private static String readElementText(XmlPullParser xpp) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = xpp.getDepth();
        int eventType = xpp.next();
        while (!(eventType == XmlPullParser.END_TAG && xpp.getDepth() == depth)
                && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.TEXT) {
                text.append(xpp.getText());
            }
            eventType = xpp.next();
        }
        return text.toString().trim();
    }

    /** Network */

    /**
     * Replaces each space with %20 and changes nothing else, so links with a query pass through
     * unharmed. Null stays null.
     */
    public static String fixUrl(String url) {
        if (url == null) {
            return null;
        }
        return url.replace(" ", "%20");
    }

    /**
     * GETs the link and returns the body as text, "" when the request fails or is not answered
     * with a 2xx status.
     */
    public static String getStringFromLink(String link) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(new URL(fixUrl(link)), CONNECT_TIMEOUT, READ_TIMEOUT);
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                Log.e(TAG, "getStringFromLink: " + link + " answered " + responseCode);
                return "";
            }
            InputStream inputStream = connection.getInputStream();
            try {
                return new String(readStream(inputStream), "UTF-8");
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getStringFromLink: " + link + ": " + e.getMessage());
            return "";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * True when a GET of url is answered with 200 within timeout milliseconds.
     */
    public static boolean isConnectedToServer(URL url, int timeout) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, timeout, timeout);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.e(TAG, "isConnectedToServer: " + url + ": " + e.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Downloads and decodes the image at link; null when that fails.
     */
    public static Bitmap getBitmapFromURL(String link) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(new URL(fixUrl(link)), CONNECT_TIMEOUT, READ_TIMEOUT);
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                Log.e(TAG, "getBitmapFromURL: " + link + " answered " + responseCode);
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromURL: " + link + ": " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A plain GET connection. It goes through the JVM's proxy settings like any URL connection.
     */
    private static HttpURLConnection openConnection(URL url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", Consts.USER_AGENT);
        return connection;
    }

    /**
     * Counts one download of the theme on the theme server. Blocks until the server answers and
     * returns its answer, null when the request fails.
     */
    public static String downloadCounter(int themeId) {
        try {
            return NetworkHelper.sendRequestInRsa(Consts.ETS_CONTENT_PROVIDER, "download_counter",
                    NetworkHelper.getDownloadCounterMapParams(themeId));
        } catch (Exception e) {
            Log.e(TAG, "downloadCounter: " + e.getMessage());
            return null;
        }
    }

    /**
     * Makes the files uploaded for themeId a listed theme on the theme server. Blocks until the
     * server answers and returns its answer, null when the request fails.
     */
    public static String insertTheme(String themeId, String title, String tags, String emuiVersion, int imagesCount) {
        try {
            return NetworkHelper.sendRequestInRsa(Consts.ETS_CONTENT_PROVIDER, "insert_theme",
                    NetworkHelper.getInsertThemeMapParams(themeId, title, tags, emuiVersion, imagesCount));
        } catch (Exception e) {
            Log.e(TAG, "insertTheme: " + e.getMessage());
            return null;
        }
    }

    /**
     * Queues a download of the theme at url with the DownloadManager, into the themes folder as
     * title.hwt.
     */
    public static void downloadTheme(Context context, String url, String title) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fixUrl(url)));
            // A slash in the title must not lead the file out of the themes folder
            String fileName = String.valueOf(title).replace('/', '_').replace('\\', '_');
            File themesFolder = new File(FileUtils.getThemesFolderFullPath());
            themesFolder.mkdirs();
            request.setTitle(title)
                    .setVisibleInDownloadsUi(true)
                    .setDestinationUri(Uri.fromFile(new File(themesFolder, fileName + ".hwt")));
            downloadManager.enqueue(request);
        } catch (Exception e) {
            Log.e(TAG, "downloadTheme: " + e.getMessage());
        }
    }

    /**
     * Queues a download of the wallpaper into the wallpapers folder as name.jpg.
     */
    public static void downloadWallpaper(Context context, String url, String name) {
        WallpaperItem.runDownload(context, url, name);
    }

    /** Android */

    /**
     * Starts the app's launch activity. False when the app is missing or has none.
     */
    public static boolean executeAppByPackage(Context context, String packageName) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "executeAppByPackage: " + e.getMessage());
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the link in whatever app handles it, a browser for web pages.
     */
    public static void openPageInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openPageInBrowser: " + e.getMessage());
        }
    }

    /**
     * Hides the soft keyboard of the activity's window; does nothing for other contexts.
     */
    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Bitmaps */

    /**
     * The average colour, fully opaque, of every step-th pixel of the bitmap, counting the pixels
     * row by row from the top left. Black for a missing or empty bitmap.
     */
    public static int calculateAverageColor(Bitmap bitmap, int step) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return Color.BLACK;
        }
        if (step < 1) {
            step = 1;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] row = new int[width];
        long red = 0, green = 0, blue = 0, count = 0;
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            // The first x of this row whose overall pixel index is a multiple of step
            int firstX = (int) ((step - ((long) y * width) % step) % step);
            for (int x = firstX; x < width; x += step) {
                int pixel = row[x];
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
                count++;
            }
        }
        if (count == 0) {
            return Color.BLACK;
        }
        return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * The bitmap encoded as a JPEG of full quality.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Saves the bitmap as name in the wallpapers folder of external storage, as a PNG when name
     * ends in .png and as a JPEG otherwise.
     */
    public static void saveImageFromBitmap(Bitmap bitmap, String name) {
        File folder = new File(getExternalPath(), Consts.WALLPAPERS_FOLDER);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "saveImageFromBitmap: can't create " + folder.getAbsolutePath());
            return;
        }
        if (name == null || name.trim().isEmpty()) {
            name = System.currentTimeMillis() + ".jpg";
        }
        // Only the last name of a path is kept, so the file stays in the wallpapers folder
        name = new File(name).getName();
        Bitmap.CompressFormat format = name.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try {
            writeBitmap(new File(folder, name), bitmap, format, 100);
        } catch (IOException e) {
            Log.e(TAG, "saveImageFromBitmap: " + e.getMessage());
        }
    }

    /** Streams */

    static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    private static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyStream(inputStream, outputStream);
        return outputStream.toByteArray();
    }

    private static void writeBytes(File file, byte[] data) throws IOException {
        OutputStream outputStream = new FileOutputStream(file);
        try {
            outputStream.write(data);
        } finally {
            outputStream.close();
        }
    }

    private static void writeBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        OutputStream outputStream = new FileOutputStream(file);
        try {
            if (!bitmap.compress(format, quality, outputStream)) {
                throw new IOException("Can't encode " + file.getName());
            }
        } finally {
            outputStream.close();
        }
    }
}
