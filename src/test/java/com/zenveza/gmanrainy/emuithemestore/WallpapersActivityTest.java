/*
 * Covers the wallpaper browser. It is a RecyclerView whose row 0 is a logo entry and whose other
 * rows are wallpaper tiles, loaded page by page from the test server as the list scrolls. A
 * floating button reloads the list, or on long press switches it to random order, and each tile
 * has a dialog that downloads the original, a square crop or a screen-sized crop and opens the
 * wallpaper's page. Each download shows one interstitial ad, counted through
 * InterstitialAd.getShownCount(). waitFor polls until background loads land, and the activity's
 * private list is read by reflection to compare ids between loads.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.zenveza.gmanrainy.emuithemestore.activity.WallpapersActivity;
import com.zenveza.gmanrainy.emuithemestore.adapter.DesktopperWallpapersAdapterViewHolder;
import com.zenveza.gmanrainy.emuithemestore.enums.DesktopperWallaperEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

@RunWith(RobolectricTestRunner.class)
public class WallpapersActivityTest extends ServerTestBase {

    @Test
    public void listShowsLogoAndTilesPagesOnScrollReloadsAndSwitchesToRandom() throws Exception {
        WallpapersActivity activity = Robolectric.buildActivity(WallpapersActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.wallpapers_recyclerview);
        waitForCount(list, 11);
        // Entries 0 to 10: the logo row followed by the first page of wallpapers.
        List<Long> firstPage = ids(activity).subList(0, 11);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the logo row starts a browser intent for the site.
        assertEquals("https://www.desktoppr.co", shadowOf(activity).getNextStartedActivity().getDataString());
        // The most liked wallpaper (1008, by polarbytes) leads; its thumbnail is 300 px wide.
        final View tile = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(1008L, (long) firstPage.get(1));
        assertEquals("polarbytes", ((TextView) tile.findViewById(R.id.wallpaper_photographer_textview)).getText().toString());
        waitFor(() -> ((ImageView) tile.findViewById(R.id.wallpaper_item_imageview)).getDrawable().getIntrinsicWidth() == 300);

        // Scrolling to the end, again and again, brings each of the 3 pages once: 25 wallpapers.
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            // Scrolling to the last row asks for the next page, and the loop repeats until 26
            // rows, the logo plus 25 wallpapers, are present.
            return list.getAdapter().getItemCount() >= 26;
        });
        // The pause and idle let any extra page request complete, so a count still at 26 shows
        // that no page arrived twice or past the last one.
        Thread.sleep(500);
        idle();
        List<Long> all = ids(activity);
        assertEquals(26, all.size());
        // All 25 ids after the logo row are distinct.
        assertEquals(25, new HashSet<>(all.subList(1, 26)).size());
        assertEquals(firstPage, all.subList(0, 11));

        activity.findViewById(R.id.fab).performClick();
        // Reloading drops every tile at once and keeps only the logo row; then the first page
        // returns in the same order.
        assertEquals(1, list.getAdapter().getItemCount());
        waitForCount(list, 11);
        assertEquals(firstPage, ids(activity).subList(0, 11));

        activity.findViewById(R.id.fab).performLongClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_find_request_wallpaper_random_button).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        waitForCount(list, 11);
        // The random search gives a first page that differs from the default order.
        assertNotEquals(firstPage, ids(activity).subList(0, 11));
    }

    @Test
    public void recycledTileTakesNoLateThumbnail() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a link of its own, so that no cache answers at once
        DesktopperWallaperEnum wallpaper = new DesktopperWallaperEnum(1008, 1200, 1920, 5, "http://api.desktoppr.example/images/1008.jpg",
                "http://api.desktoppr.example/images/1008_thumb.jpg?" + System.nanoTime(), "https://www.desktoppr.co/wallpapers/1008", "polarbytes");
        final ImageView[] images = new ImageView[2];
        for (int i = 0; i < 2; i++) {   // the first is recycled while loading; the second loads the same
            DesktopperWallpapersAdapterViewHolder tile = new DesktopperWallpapersAdapterViewHolder(LayoutInflater.from(activity).inflate(R.layout.wallpaper_item, null));
            // Both tiles start an image load for the same uniquely queried link, and the first is
            // recycled straight after, while its load is still running.
            tile.loadFromWallpaperEnum(wallpaper);
            if (i == 0) tile.recycle();
            images[i] = tile.itemView.findViewById(R.id.wallpaper_item_imageview);
        }
        waitFor(() -> images[1].getDrawable().getIntrinsicWidth() == 300);
        // The recycled tile must not receive the 300 px thumbnail, even after the second tile has
        // shown it.
        assertNotEquals(300, images[0].getDrawable().getIntrinsicWidth());
    }

    @Test
    public void tileDialogSavesOriginalSquareAndPortraitEachWithAnAdAndOpensThePage() throws Exception {
        final WallpapersActivity activity = Robolectric.buildActivity(WallpapersActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.wallpapers_recyclerview);
        waitForCount(list, 11);
        // Ads are counted from this baseline, so ads shown earlier do not affect the checks.
        int ads = InterstitialAd.getShownCount();
        // Tile 1 is wallpaper 1008, 1920x1200.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.wallpaper_item_imageview).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.download_wallpaper_original_button).performClick();
        final ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The original goes through DownloadManager, and its shadow records the request.
        waitFor(() -> downloads.getRequestCount() == 1);
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("http://api.desktoppr.example/images/1008.jpg", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/ETSWallpapers/1008.jpg"));
        waitForAds(ads + 1);

        final File saved = new File(Environment.getExternalStorageDirectory(), "ETSWallpapers/1008.jpg");
        dialog.findViewById(R.id.download_wallpaper_square_button).performClick();
        // The 1920x1200 image cropped square gives 1200x1200, the length of the shorter side.
        assertSaved(saved, 1200, 1200);
        waitForAds(ads + 2);

        // The square crop went to the same path, and deleting it means the portrait wait can only
        // pass on a newly written file.
        assertTrue(saved.delete());
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        dialog.findViewById(R.id.download_wallpaper_portrait_button).performClick();
        // The portrait crop matches the display's real size.
        assertSaved(saved, screen.x, screen.y);
        waitForAds(ads + 3);

        dialog.findViewById(R.id.download_wallpaper_open_pexels_button).performClick();
        assertEquals("http://api.desktoppr.example/wallpapers/1008", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachLoadedTileIsNotifiedAtItsRowAndRecreatedScreenShowsOneAdPerDownload() {
        ActivityController<WallpapersActivity> controller = Robolectric.buildActivity(WallpapersActivity.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.wallpapers_recyclerview);
        final List<Boolean> fits = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                // Each insert notification is checked against the adapter's size at that moment;
                // for example, start 11 with count 10 needs at least 21 items.
                fits.add(start + count <= list.getAdapter().getItemCount());
            }
        });
        waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return !fits.isEmpty();
        });
        assertFalse(fits.contains(false));

        // Recreating builds a new activity, and the broadcast after it must show exactly one ad,
        // not one per activity created.
        controller.recreate();
        int ads = InterstitialAd.getShownCount();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("show_ad_action").putExtra("show_ad_tag", "show_ad_download_click"));
        idle();
        assertEquals(ads + 1, InterstitialAd.getShownCount());
    }

    private static void assertSaved(final File file, int width, int height) throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && file.length() > 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next call wait for the toast of its own download.
        ShadowToast.reset();
        BufferedImage image = ImageIO.read(file);
        // Compared as one WxH string, so a failure shows both dimensions of each side.
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    private static void waitForAds(final int count) {
        waitFor(() -> InterstitialAd.getShownCount() == count);
    }

    /** At least: a first page that arrives before the list's first layout brings the second at once. */
    private static void waitForCount(final RecyclerView list, final int count) {
        waitFor(() -> list.getAdapter().getItemCount() >= count);
    }

    /** The ids of the list's entries, 0 for the logo row's null entry. */
    @SuppressWarnings("unchecked")
    private static List<Long> ids(WallpapersActivity activity) throws Exception {
        Field field = WallpapersActivity.class.getDeclaredField("wallpaperEnumsList");
        field.setAccessible(true);
        List<Long> ids = new ArrayList<>();
        for (DesktopperWallaperEnum wallpaper : (List<DesktopperWallaperEnum>) field.get(activity))
            ids.add(wallpaper == null ? 0L : wallpaper.getId());
        return ids;
    }
}
