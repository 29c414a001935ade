/*
 * Drives the main screen's theme list in each of the three ui_style values against the test server
 * and checks what the first theme's view does: opening screenshots and slides, downloading with
 * toasts, notification and clipboard, the info sheet or dialog with follow and unfollow, and the
 * count that shows an interstitial ad. firstTheme writes the style preference before building
 * MainActivity, so the screen starts in that style, and waits until the list holds seven themes.
 * The static check helpers serve both card and grid views, and the static UserData fields that
 * tests set are reset after each test.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.InterstitialAd;
import com.zenveza.gmanrainy.emuithemestore.activity.MainActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.ScreenSlideActivity;
import com.zenveza.gmanrainy.emuithemestore.adapter.GridThemeAdapterViewHolder;
import com.zenveza.gmanrainy.emuithemestore.adapter.ThemeAdapterViewHolder;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.FileUtils;
import com.zenveza.gmanrainy.emuithemestore.utils.NetworkHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/** The theme cards of the main screen (card, linear and grid styles); the first is Graphite (id 7). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCardsTest extends ServerTestBase {
    /**
     * The download address of the first theme's file; the download request must use it and a long
     * press must copy it.
     */
    static final String LINK = "http://themes.example/projects/hwtf/themes/7/Graphite.hwt";
    /**
     * Package of the theme manager that the completion notification's tap tries to launch.
     */
    static final String MANAGER = "com.huawei.android.thememanager";

    /**
     * Kept so that a later intent can reach the same running activity through newIntent().
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void signOut() {
        // UserData's fields are static and outlive the activity; without this reset a sign-in, or
        // the opened-theme count that decides when an ad shows, would carry into the next test.
        UserData.userIsConnected = false;
        UserData.userEmail = null;
        UserData.countShownThemes = 0;
    }

    static void later() {
        // Advances the paused main looper's clock by one second, so work posted with a delay also
        // runs, not only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String toast() {
        // Only the latest toast is checked; earlier toasts in the same test are not.
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForChildren(final ViewGroup group, final int count) {
        waitFor(new Check() {
            public boolean ok() { return group.getChildCount() == count; }
        });
    }

    /** Starts the main screen in the given ui_style and returns the first theme's view. */
    View firstTheme(String uiStyle) {
        // The preference is written before the activity is built so the list starts in the
        // requested style; "0", "1" and "2" give card, linear and grid in this class.
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "ui_style", uiStyle);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // taps move no focus
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        final RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);
        waitFor(new Check() {
            // Both halves are needed: findViewHolderForAdapterPosition gives null until the list
            // has laid out children, even when the adapter already holds all seven themes.
            public boolean ok() { return list.getAdapter().getItemCount() == 7 && list.getChildCount() > 0; }
        });
        // Lets delayed work of the first bind run before the caller starts clicking.
        later();
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Taps the second of the strip's two screenshots: the slides of the full previews, at it. */
    static void checkSecondScreenshotOpens(Activity activity, ViewGroup strip, int children) {
        // Callers pass 3 for the card strip and 2 for the grid dialog's strip; in both the last
        // child is the second screenshot that gets tapped.
        waitForChildren(strip, children);
        strip.getChildAt(children - 1).performClick();
        Intent slide = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSlideActivity.class.getName(), slide.getComponent().getClassName());
        // The slides get both preview links in order, so index 1 is preview_1 and startImage 1
        // opens them at the tapped screenshot.
        assertEquals(2, slide.getStringArrayExtra("linksArray").length);
        assertEquals("http://themes.example/projects/hwtf/themes/7/preview_1.jpg", slide.getStringArrayExtra("linksArray")[1]);
        assertEquals(1, slide.getIntExtra("startImage", -1));
    }

    /** Download: the request into HWThemes, the server's counter, its own completion told; long press: the link copied. */
    static void checkDownload(Context context, View download) {
        download.performClick();
        // The one-second advance lets the click's toast and download request appear before they
        // are read.
        later();
        assertEquals("Downloading Graphite…", toast());
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The most recent request is at index count − 1, so the check reads the download this
        // click made.
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertEquals(LINK, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/HWThemes/Graphite.hwt"));
        // The server's count for the theme rises from the 88 the list loaded to 89; the query, for
        // a one-name list, is repeated until the new count comes back.
        waitFor(() -> NetworkHelper.sendRequestInRsa(Consts.ETS_CONTENT_PROVIDER, "themes",
                NetworkHelper.getThemesMapParams(Collections.singletonList("Graphite"), 0, "0", "id", 10)).contains("\"downloads\":\"89\""));
        long id = shadowOf(request).getId();
        // A completion with id + 1 belongs to another download, so the receiver must compare ids
        // and the toast stays the start text.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        idle();
        assertEquals("Downloading Graphite…", toast());   // another download's completion
        // Only the matching id brings the downloaded toast.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals("Graphite downloaded", toast());

        // A long press copies the remote link, not the local file path.
        download.performLongClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The info sheet's texts; its like button (signed in) follows, then unfollows. */
    static void checkInfoSheet(String followed, String unfollowed) {
        // The latest dialog is the sheet the caller opened with a long press just before.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View root = sheet.getWindow().getDecorView();
        assertEquals("Uploaded: 2019-01-08", text(root, R.id.bottom_sheet_upload_date_textview));
        assertEquals("Designer: Studio Kite", text(root, R.id.bottom_sheet_designer_textview));
        // The downloads count shown is the one loaded with the list.
        assertEquals("88", text(root, R.id.bottom_sheet_downloads_count_textview));
        checkFollow(root.findViewById(R.id.bottom_sheet_like_imageview), followed, unfollowed);
    }

    static void checkFollow(View like, String followed, String unfollowed) {
        assertEquals(View.VISIBLE, like.getVisibility());
        // Each pass taps once: the first tap follows and the second unfollows, each awaiting its
        // own toast text.
        for (final String answer : new String[]{followed, unfollowed}) {
            int toasts = ShadowToast.shownToastCount();
            like.performClick();   // the tap returns at once; the server's answer comes later
            // An unchanged toast count right after the tap shows the answer toast is not shown
            // while the tap is handled.
            assertEquals(toasts, ShadowToast.shownToastCount());
            waitFor(() -> answer.equals(toast()));
        }
    }

    @Test
    public void themeCardOpensScreenshotsDownloadsAndInfo() throws Exception {
        // Style "0" gives the card layout.
        View card = firstTheme("0");
        assertEquals("Graphite", text(card, R.id.cardview_title_textview));

        card.findViewById(R.id.cardview_tumbnile_imageview).performClick();
        checkSecondScreenshotOpens(activity, (ViewGroup) card.findViewById(R.id.screenshots_linearlayout), 3);
        later();
        // While the strip is shown it replaces the card's main layout; the back button swaps them
        // again.
        assertEquals(View.VISIBLE, card.findViewById(R.id.screenshots_hscrollview).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.cardview_main_constraintlayout).getVisibility());
        card.findViewById(R.id.cardview_button_back_imageview).performClick();
        later();
        assertEquals(View.GONE, card.findViewById(R.id.screenshots_hscrollview).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardview_main_constraintlayout).getVisibility());

        // The ad count is read just before the download, so the +1 afterwards belongs to this
        // download alone.
        int ads = InterstitialAd.getShownCount();
        checkDownload(activity, card.findViewById(R.id.cardview_button_download_imageview));
        assertEquals(ads + 1, InterstitialAd.getShownCount());   // by the show-ad broadcast

        // the completion that checkDownload sent left a notification whose tap opens the theme manager
        Notification done = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(341231);
        // The saved intent is what tapping the notification would deliver.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        // Delivered to the running activity; with no launcher entry for the manager the app only
        // shows an error toast.
        controller.newIntent(tap);   // no theme manager installed yet
        assertEquals("Could not open the Themes app", toast());
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo manager = new ResolveInfo();
        manager.activityInfo = new ActivityInfo();
        manager.activityInfo.packageName = MANAGER;
        manager.activityInfo.name = MANAGER + ".Main";
        // Registers a launcher entry for the manager package, so the same tap can now resolve and
        // start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(MANAGER), manager);
        controller.newIntent(tap);
        // The launch is read from the application's started activities.
        assertEquals(MANAGER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // An empty file under the themes folder with the theme's name is enough for a second tap
        // to report the theme as already downloaded.
        File file = new File(FileUtils.getThemesFolderFullPath() + "Graphite.hwt");
        // The folder is created first, as the test file system may not have it.
        file.getParentFile().mkdirs();
        file.createNewFile();
        card.findViewById(R.id.cardview_button_download_imageview).performClick();
        idle();
        assertEquals("This theme is already downloaded", toast());

        // A signed-in user is needed for the info sheet's like button to be visible and act.
        UserData.userIsConnected = true;
        UserData.userEmail = "new@example.com";
        card.performLongClick();
        idle();
        checkInfoSheet("Theme followed", "Theme unfollowed");
    }

    @Test
    public void linearStyleCardOpensScreenshotsAndInfo() {
        // The linear style "1" keeps the thumbnail that opens the screenshot strip.
        View card = firstTheme("1");
        card.findViewById(R.id.cardview_tumbnile_imageview).performClick();
        waitForChildren((ViewGroup) card.findViewById(R.id.screenshots_linearlayout), 3);
        later();
        assertEquals(View.VISIBLE, card.findViewById(R.id.screenshots_hscrollview).getVisibility());
        card.performLongClick();   // signed out: no like button
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Designer: Studio Kite", text(sheet.getWindow().getDecorView(), R.id.bottom_sheet_designer_textview));
        // Signed out, the sheet hides the like button instead of disabling it.
        assertEquals(View.GONE, sheet.findViewById(R.id.bottom_sheet_like_imageview).getVisibility());
    }

    @Test
    public void gridCellOpensInfoDialogThatDownloadsAndFollows() {
        // In the grid style a plain click opens an info dialog instead of a screenshot strip.
        View cell = firstTheme("2");
        UserData.userIsConnected = true;
        UserData.userEmail = "new@example.com";
        cell.performClick();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View root = info.getWindow().getDecorView();
        assertEquals("Graphite", text(root, R.id.title_textview));
        // The dialog shows the author field, while the card's sheet shows the designer.
        assertEquals("Sara Holm", text(root, R.id.author_textview));
        assertEquals("1.1", text(root, R.id.version_textview));
        assertEquals("EMUI 4", text(root, R.id.emui_version_textview));
        // Only the unit is checked, not the size value.
        assertTrue(text(root, R.id.size_textview).endsWith("MB"));
        // The dialog's strip holds just the two screenshots.
        checkSecondScreenshotOpens(activity, (ViewGroup) root.findViewById(R.id.screenshots_linearlayout), 2);
        checkDownload(activity, root.findViewById(R.id.download_theme_button));
        checkFollow(root.findViewById(R.id.follow_theme_button), "Theme followed", "Theme unfollowed");
    }

    @Test
    public void everyFifthOpenedThemeShowsAnAd() {
        View card = firstTheme("0");
        ViewGroup strip = card.findViewById(R.id.screenshots_linearlayout);
        // Each opening of a theme counts once; four card openings leave the ad count unchanged.
        int ads = InterstitialAd.getShownCount();
        for (int i = 0; i < 4; i++) {   // the strip shows each screenshot once however often it opens
            card.findViewById(R.id.cardview_tumbnile_imageview).performClick();
            waitForChildren(strip, 3);
            later();
            card.findViewById(R.id.cardview_button_back_imageview).performClick();
            later();
        }
        assertEquals(ads, InterstitialAd.getShownCount());
        // A new activity is built, but the count lives in static UserData, so the grid dialog's
        // opening is the fifth.
        firstTheme("2").performClick();   // the fifth, a grid dialog
        idle();
        assertEquals(ads + 1, InterstitialAd.getShownCount());
    }

    @Test
    public void recycledCardOrCellTakesNoLateThumbnail() {
        // The view holders are built by hand on a plain activity, outside any list.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (boolean grid : new boolean[]{false, true}) {
            // a link of its own, so that no cache answers at once
            ThemeEnum theme = new ThemeEnum(7, "Graphite", "1.1", "", "http://themes.example/" + System.nanoTime()
                    + "/themes/7/", LINK, "EMUI 4", "", "", "88", "0", 2, 0);
            final ImageView[] thumbnails = new ImageView[2];
            for (int i = 0; i < 2; i++) {   // the first is recycled while loading; the second loads the same
                View view = LayoutInflater.from(activity).inflate(grid ? R.layout.grid_theme_item : R.layout.cardview_theme_item, null);
                if (grid) {
                    GridThemeAdapterViewHolder cell = new GridThemeAdapterViewHolder(view);
                    // mainSaidInit runs before the load, the order in which these holders are used
                    // here.
                    cell.mainSaidInit();
                    cell.loadThemeInfoFromThemeEnum(theme);
                    // Only the first view is recycled, right after its image load has started.
                    if (i == 0) cell.recycle();
                } else {
                    ThemeAdapterViewHolder card = new ThemeAdapterViewHolder(view);
                    card.mainSaidInit();
                    card.loadFromThemeEnum(theme);
                    if (i == 0) card.recycle();
                }
                thumbnails[i] = view.findViewById(grid ? R.id.tumbnile_preview_imageview : R.id.cardview_tumbnile_imageview);
            }
            // The second view loads the same link as the first; once its image is set, the first
            // view's load has had the same time to finish, so a null drawable there means the
            // recycled view dropped the late image.
            waitFor(() -> thumbnails[1].getDrawable() != null);
            assertNull(thumbnails[0].getDrawable());
        }
    }
}
