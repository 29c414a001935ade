package com.zenveza.gmanrainy.emuithemestore.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import com.zenveza.gmanrainy.emuithemestore.UserData;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folders of the themes and the temp files.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * The folder themes go to, relative to the external storage root. EMUI 8 and later read themes
     * from a nested folder, older versions from HWThemes.
     */
    public static String getThemesFolder() {
        if (UserData.emuiVersionCode >= 8) {
            return Consts.HWTHEMES_FOLDER_EMUI8;
        }
        return Consts.HWTHEMES_FOLDER;
    }

    /**
     * The absolute path of the themes folder, ending in a separator so a file name can follow it.
     */
    public static String getThemesFolderFullPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + getThemesFolder() + File.separator;
    }

    /**
     * Copies the stream of a content: Uri into the temp folder under the name the provider gives
     * it, and returns the copy's path. Returns null for any other Uri, and when there is nothing to
     * copy or the copy fails.
     */
    public static String contentToFile(Context context, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }

        File tempFolder = Utils.getTempFolder();
        if (!tempFolder.exists() && !tempFolder.mkdirs()) {
            Log.e(TAG, "contentToFile: can't create " + tempFolder.getAbsolutePath());
            return null;
        }
        File outFile = new File(tempFolder, getContentFileName(context, uri));

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return null;
            }
            try {
                OutputStream outputStream = new FileOutputStream(outFile);
                try {
                    Utils.copyStream(inputStream, outputStream);
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
            if (outFile.length() == 0) {
                outFile.delete();
                return null;
            }
            return outFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "contentToFile: " + e.getMessage());
            outFile.delete();
            return null;
        }
    }

    /**
     * The display name the provider gives the content, else the last part of the Uri's path. Only
     * the last name of a path is kept, so the copy always lands directly in the temp folder.
     */
    private static String getContentFileName(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getContentFileName: " + e.getMessage());
        } finally {
            if (cursor != null) cursor.close();
        }

        if (name == null || name.trim().isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name != null) {
            // "primary:Download/theme.hwt" keeps "theme.hwt"
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(':')) + 1);
            name = name.substring(name.lastIndexOf('\\') + 1);
        }
        if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..")) {
            name = "content_" + System.currentTimeMillis();
        }
        return name;
    }
}
