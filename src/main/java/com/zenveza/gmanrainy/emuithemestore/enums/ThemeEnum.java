/*
 * Holds one theme's listing data in public mutable fields and builds its preview image addresses
 * from preview_link by appending preview_compressed_, an index and .jpg, passed through
 * Utils.fixUrl. One method downloads and shrinks the first four previews, while the other two
 * probe count_previews addresses through Utils.isConnectedToServer and keep only the ones it
 * accepts. All three do blocking network work and silently drop any index that throws, so their
 * lists can come back shorter than requested or empty.
 */
package com.zenveza.gmanrainy.emuithemestore.enums;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ThemeEnum {
    public int id                   = -1;
    public String title             = "";
    public String version           = "";
    public String upload_date       = "";
    public String preview_link      = "";
    public String download_link     = "";
    public String emui_version      = "";
    public String author            = "";
    public String designer          = "";
    public String downloads         = "";
    public String likes             = "";

    public int    count_previews    = 0;
    public long   size               = 0;

    /**
     * Parameter order differs from field order: previewCount and size come last, after likes.
     */
    public ThemeEnum(int id, String title, String version, String upload_date, String preview_link, String download_link, String emui_version, String author, String designer, String downloads, String likes, int previewCount, long size) {
        this.id = id;
        this.title = title;
        this.version = version;
        this.upload_date = upload_date;
        this.preview_link = preview_link;
        this.download_link = download_link;
        this.emui_version = emui_version;
        this.author = author;
        this.count_previews = previewCount;
        this.designer = designer;
        this.downloads = downloads;
        this.likes = likes;
        this.size = size;
    }

    public List<Bitmap> get_bitmap_compressed_previews(Context context)
    {
        // Scaled previews are always 512 pixels wide with the height kept in proportion: a 1080 by
        // 1920 image gives a ratio of about 0.474 and a height of 910.
        int widthCompressed = 512;
        List<Bitmap> previewsBitmaps = new ArrayList<>();
        // Always tries indexes 0 to 3 regardless of count_previews, and a failed download or
        // decode skips just that index.
        for (int i = 0; i < 4; i++) {
            try {
                URL url = new URL(Utils.fixUrl(preview_link + "preview_compressed_" + i + ".jpg"));
                ImageView iv = new ImageView(context);
                InputStream in = url.openConnection().getInputStream();
                Bitmap originalBitmap = BitmapFactory.decodeStream(in);
                in.close();
                double ratio =  ((double)widthCompressed / originalBitmap.getWidth());
                Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        widthCompressed,
                        (int)(originalBitmap.getHeight() * ratio),
                        true);
                previewsBitmaps.add(newBitmap);

            } catch (Exception e) {
            }
        }
        return previewsBitmaps;
    }

    public List<URL> get_bitmaps_url() {
        List<URL> bitmaps = new ArrayList<>();
        // A zero count is replaced by 3 and written back to the field, so later calls and other
        // readers also see 3.
        if (this.count_previews == 0)
            this.count_previews = 3;
        for (int i = 0; i < this.count_previews; i++) {
            try {
                URL url = new URL(Utils.fixUrl(preview_link + "preview_compressed_" + i + ".jpg"));
                if (Utils.isConnectedToServer(url, 5000))
                    bitmaps.add(url);
            } catch (Exception e) {
            }
        }
        return bitmaps;
    }

    /**
     * Does the same probing as get_bitmaps_url but returns the fixed link strings instead of URL
     * objects.
     */
    public List<String> getBitmapsLinks() {
        List<String> bitmaps = new ArrayList<>();
        if (this.count_previews == 0)
            this.count_previews = 3;
        for (int i = 0; i < this.count_previews; i++) {
            try {
                String link = Utils.fixUrl(preview_link + "preview_compressed_" + i + ".jpg");
                if (Utils.isConnectedToServer(new URL(link), 5000))
                    bitmaps.add(link);
            } catch (Exception e) {
            }
        }
        return bitmaps;
    }
}
