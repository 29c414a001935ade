/*
 * Drives the Pexels photo tiles and the theme preview holder inside plain Activities under
 * Robolectric, against the server that ServerTestBase starts before each test. The photo tests
 * build a record through photo(), let the views load its square picture, and poll with waitFor
 * until the image's drawable reaches the 256 px loaded height. Two of them then tap the image and
 * hand over to assertDialogDownloadsAndOpensPage. That method checks the three download requests
 * queued with DownloadManager and the page opened from the dialog. The WallpaperItem tests set the
 * static ViewInflater.inflater to the new Activity's inflater before building an item.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveza.gmanrainy.emuithemestore.adapter.SimpleThemeAdapterViewHolder;
import com.zenveza.gmanrainy.emuithemestore.adapter.WallpaperAdapterViewHolder;
import com.zenveza.gmanrainy.emuithemestore.adapter.WallpapersAdapter;
import com.zenveza.gmanrainy.emuithemestore.enums.WallpaperEnum;
import com.zenveza.gmanrainy.emuithemestore.views.ViewInflater;
import com.zenveza.gmanrainy.emuithemestore.views.WallpaperItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Arrays;

/** Pexels photo tiles (WallpapersAdapter, WallpaperItem) and the theme preview holder, each in a plain Activity. */
@RunWith(RobolectricTestRunner.class)
public class PexelsWallpapersTest extends ServerTestBase {
    /**
     * Full-size link: the first download must use it unchanged, and the portrait link is derived
     * from it by a host swap plus size parameters.
     */
    private static final String ORIGINAL = "https://static.pexels.com/photos/2014422/pexels-photo-2014422.jpeg";

    /**
     * Returns a new record on each call, so a test can change its square link without affecting
     * the others; later calls serve only to read the default square link.
     */
    private static WallpaperEnum photo() {
        WallpaperEnum photo = new WallpaperEnum();
        // The id names the downloaded file: every request checked in
        // assertDialogDownloadsAndOpensPage lands in ETSWallpapers/2014422.jpg.
        photo.id = 2014422;
        // The dialog's page button is expected to open this link exactly as written.
        photo.url = "https://www.pexels.com/photo/2014422/";
        photo.photographer = "Joey Lee";
        photo.src.original = ORIGINAL;
        // A stand-in picture (300x169): tiles load it sized to 256 px high; the loading picture is 96 px.
        photo.src.square = "http://api.desktoppr.example/images/1001_thumb.jpg";
        return photo;
    }

    @Test
    public void adapterShowsPexelsLogoThenPhotoTilesWhoseDialogDownloadsAndOpensThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // As for the other wallpaper list, entry 0 stands for the logo row.
        list.setAdapter(new WallpapersAdapter(Arrays.asList(null, photo())));
        activity.setContentView(list);
        // Idling lets the list lay out, so that both holders exist before
        // findViewHolderForAdapterPosition looks them up.
        idle();

        // Tapping the logo row starts an activity whose data is the site root, read back from the
        // shadow's record of started intents.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("https://www.pexels.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        View tile = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Joey Lee", ((TextView) tile.findViewById(R.id.wallpaper_photographer_textview)).getText().toString());
        final ImageView image = tile.findViewById(R.id.wallpaper_item_imageview);
        // The picture arrives from another thread, so waitFor keeps idling the looper; a height of
        // 256 means the loaded picture and not the 96 px loading one.
        waitFor(() -> image.getDrawable().getIntrinsicHeight() == 256);

        // The tap goes to the image view, which is expected to open the download dialog.
        image.performClick();
        assertDialogDownloadsAndOpensPage(activity);
    }

    @Test
    public void recycledTileTakesNoLateThumbnail() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WallpaperEnum photo = photo();
        photo.src.square += "?" + System.nanoTime();   // a link of its own, so that no cache answers at once
        final ImageView[] images = new ImageView[2];
        for (int i = 0; i < 2; i++) {   // the first is recycled while loading; the second loads the same
            WallpaperAdapterViewHolder tile = new WallpaperAdapterViewHolder(LayoutInflater.from(activity).inflate(R.layout.wallpaper_item, null));
            tile.loadFromWallpaperEnum(photo);
            // The recycle comes before any idling, so the first holder's answer can only arrive
            // after it.
            if (i == 0) tile.recycle();
            images[i] = tile.itemView.findViewById(R.id.wallpaper_item_imageview);
        }
        waitFor(() -> images[1].getDrawable().getIntrinsicHeight() == 256);
        // By now the first holder's answer has had as long as the second's, yet it must not have
        // put the loaded picture into the recycled view.
        assertNotEquals(256, images[0].getDrawable().getIntrinsicHeight());
    }

    @Test
    public void wallpaperItemLoadsAndUnloadsItsSquareImageAndItsDialogDownloadsAndOpensThePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewInflater.inflater = LayoutInflater.from(activity);
        WallpaperItem item = new WallpaperItem(activity, photo());
        activity.setContentView(item);
        idle();
        final ImageView image = item.findViewById(R.id.wallpaper_item_imageview);
        assertEquals("Joey Lee", ((TextView) item.findViewById(R.id.wallpaper_photographer_textview)).getText().toString());

        // Once the loaded picture shows, unloadWallpaper must drop it, so after idling the image
        // no longer holds a BitmapDrawable.
        item.loadWallpaper();
        waitFor(() -> image.getDrawable().getIntrinsicHeight() == 256);
        item.unloadWallpaper();
        idle();
        assertFalse(image.getDrawable() instanceof BitmapDrawable);

        // The dialog is expected to open even after the picture was unloaded.
        image.performClick();
        assertDialogDownloadsAndOpensPage(activity);
    }

    @Test
    public void wallpaperItemLoadsAgainAfterAFailedLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewInflater.inflater = LayoutInflater.from(activity);
        WallpaperEnum photo = photo();
        photo.src.square = "http://api.desktoppr.example/images/999_thumb.jpg";   // not on the server
        final WallpaperItem item = new WallpaperItem(activity, photo);
        activity.setContentView(item);
        // This first load fails because the link is absent from the server.
        item.loadWallpaper();
        idle();
        // Puts the working link back on the same record the item holds, so only a new
        // loadWallpaper call can pick it up.
        photo.src.square = photo().src.square;
        final ImageView image = item.findViewById(R.id.wallpaper_item_imageview);
        // Each poll calls loadWallpaper again, so the test passes as soon as any retry shows the
        // 256 px picture, and it times out if the earlier failure blocks every later load.
        waitFor(() -> {
            item.loadWallpaper();
            return image.getDrawable().getIntrinsicHeight() == 256;
        });
    }

    @Test
    public void simpleThemeHolderLoadsThePreviewLinkIntoItsImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Builds a one-row adapter whose holder wraps a bare ImageView, so only loadPreviewImage
        // decides what the image shows.
        list.setAdapter(new RecyclerView.Adapter<SimpleThemeAdapterViewHolder>() {
            public SimpleThemeAdapterViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                ImageView preview = new ImageView(parent.getContext());
                preview.setId(R.id.preview_imageview);
                // Fixed 256 by 455 size: the test expects the loaded drawable's intrinsic height
                // to equal the view's 455 height.
                preview.setLayoutParams(new RecyclerView.LayoutParams(256, 455));
                return new SimpleThemeAdapterViewHolder(preview);
            }
            public void onBindViewHolder(SimpleThemeAdapterViewHolder holder, int position) {
                holder.loadPreviewImage("http://themes.example/projects/hwtf/themes/1/preview_compressed_0.jpg");
            }
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(list);
        idle();
        final ImageView preview = activity.findViewById(R.id.preview_imageview);
        waitFor(() -> preview.getDrawable() != null);
        assertEquals(455, preview.getDrawable().getIntrinsicHeight());
    }

    /** Taps the open dialog's buttons: original, portrait and square downloads, then the photo's page. */
    private static void assertDialogDownloadsAndOpensPage(Activity activity) {
        // Idling first lets the dialog opened by the tap be shown before
        // ShadowDialog.getLatestDialog reads it.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.download_wallpaper_original_button).performClick();
        dialog.findViewById(R.id.download_wallpaper_portrait_button).performClick();
        dialog.findViewById(R.id.download_wallpaper_square_button).performClick();
        Point screen = new Point();
        // The portrait link depends on the real screen size: on a 1080 by 1920 screen, for
        // example, it ends with ?w=1080&h=1920&fit=crop&auto=compress&cs=tinysrgb.
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        String[] links = {ORIGINAL, ORIGINAL.replace("static.", "images.") + "?w=" + screen.x + "&h=" + screen.y
                + "&fit=crop&auto=compress&cs=tinysrgb", photo().src.square};
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly three requests, checked in tap order: original, portrait, then square.
        assertEquals(3, downloads.getRequestCount());
        for (int i = 0; i < 3; i++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(i));
            assertEquals(links[i], request.getUri().toString());
            // The regex strips everything before the ETSWallpapers folder, so the check holds
            // whatever base directory is used; all three requests share one file name.
            assertEquals("ETSWallpapers/2014422.jpg", request.getDestination().getPath().replaceFirst(".*/(ETSWallpapers/)", "$1"));
        }
        dialog.findViewById(R.id.download_wallpaper_open_pexels_button).performClick();
        assertEquals("https://www.pexels.com/photo/2014422/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
