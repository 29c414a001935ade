/*
 * Checks the main screen beyond its cards: the EMUI version taken from the ro.build.version.emui
 * property on first start, the floating button's reload in a changed style, the search round trip
 * through SearchActivity with text and tag chips, the ad broadcast, every drawer item, and back
 * handling for a signed-in user. start() builds MainActivity and clears the activities it starts
 * at once, so pick() sees only what a drawer item starts; pick() runs the item, idles the looper
 * and returns the next started intent, or null. Tests that set UserData or the sign-in undo it in
 * finally blocks.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.zenveza.gmanrainy.emuithemestore.activity.CreateIconPackActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.MainActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.ProfileActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.SearchActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.SettingsActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.SimpleShareActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.WallpapersActivity;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends ServerTestBase {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every queued start is cleared, not only the first one.
        shadowOf(activity).clearNextStartedActivities();   // the permission request
        return activity;
    }

    /**
     * After the adapter reaches the count, idle() lets the rebuilt rows lay out before callers
     * look at children.
     */
    private static RecyclerView waitForThemes(Activity activity, final int count) {
        final RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);
        waitFor(new Check() {
            public boolean ok() { return list.getAdapter().getItemCount() == count; }
        });
        idle();
        return list;
    }

    private static NavigationView openDrawer(Activity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        return activity.findViewById(R.id.nav_view);
    }

    /**
     * performIdentifierAction runs the same handler as a tap; the result is null when the item
     * starts nothing, which the theme manager check relies on.
     */
    private static Intent pick(Activity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstStartTakesEmuiFromDeviceAndFabReloadsInTheSetStyle() {
        // With this property the stored version becomes "3", as the assertion below shows.
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_5.0");
        Context ctx = RuntimeEnvironment.getApplication();
        Utils.prefWrite(ctx, "ui_style", 2);
        MainActivity activity = start();
        // The stored version filters the server's seven themes down to two.
        RecyclerView list = waitForThemes(activity, 2);   // EMUI 5 themes only
        assertEquals("3", Utils.prefRead(ctx, "emui_version"));
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

        // Version 0 and style 1: the reload reads both preferences again, giving all seven themes
        // in a list that is neither grid nor cards.
        Utils.prefWrite(ctx, "emui_version", 0);
        Utils.prefWrite(ctx, "ui_style", 1);
        activity.findViewById(R.id.fab).performClick();
        list = waitForThemes(activity, 7);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertFalse(list.getChildAt(0) instanceof android.support.v7.widget.CardView);
    }

    @Test
    public void emuiDefaultIsSetOnFirstStartOnlyAndEmui8ThemesGoToTheirFolder() {
        // With this property the stored version becomes "4".
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_8.0.0");
        try {
            MainActivity a = start();
            assertEquals("4", Utils.prefRead(a, "emui_version"));
            // For this version the default font is saved under a different folder than the
            // HWThemes one in the drawer test.
            pick(a, R.id.action_default_font);
            DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
            assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath()
                    .endsWith("/Huawei/Themes/Default EMUI Font.hwt"));
            // A second start with a version already stored keeps 1, so the device value is written
            // only when none is stored.
            Utils.prefWrite(a, "emui_version", 1);
            start();
            assertEquals("1", Utils.prefRead(a, "emui_version"));
        } finally {
            // The starts set this static field; it is reset so other tests work out their own
            // version.
            UserData.emuiVersionCode = 0;
        }
    }

    @Test
    public void searchSendsTextAndTagsAndKeepsThem() {
        MainActivity main = start();
        waitForThemes(main, 7);
        openDrawer(main);
        EditText field = main.findViewById(R.id.nav_header_main_search_edittext);
        // The search field does not take typing here; tapping it opens SearchActivity for a
        // result.
        field.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), asked.intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, asked.intent).setup().get();
        ViewGroup chips = search.findViewById(R.id.chip_cloud);
        // Each chip label is the tag with a hash and its count, e.g. "#dark 3".
        assertEquals("#dark 3", ((ToggleButton) chips.getChildAt(0)).getText().toString());
        ((EditText) search.findViewById(R.id.search_request_edittext)).setText("Anna");
        chipLabelled(chips, "#blue 2").performClick();
        search.findViewById(R.id.do_search_request_button).performClick();
        Intent result = shadowOf(search).getResultIntent();
        // Checking "#blue 2" sends just "blue", after the typed text.
        assertEquals(Arrays.asList("Anna", "blue"), result.getStringArrayListExtra(SearchActivity.SEARCH_RESPONSE_ACTION));

        // Handing the result back runs the search on the main screen; a single theme matches.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, result);
        waitForThemes(main, 1);   // Midnight Blue
        assertEquals("Anna", field.getText().toString());

        // Reopening passes the previous text and checked tags into SearchActivity, so pressing
        // search unchanged sends the same list.
        field.performClick();
        asked = shadowOf(main).getNextStartedActivityForResult();
        search = Robolectric.buildActivity(SearchActivity.class, asked.intent).setup().get();
        assertEquals("Anna", ((EditText) search.findViewById(R.id.search_request_edittext)).getText().toString());
        assertTrue(chipLabelled((ViewGroup) search.findViewById(R.id.chip_cloud), "#blue 2").isChecked());
        search.findViewById(R.id.do_search_request_button).performClick();
        assertEquals(Arrays.asList("Anna", "blue"),
                shadowOf(search).getResultIntent().getStringArrayListExtra(SearchActivity.SEARCH_RESPONSE_ACTION));
    }

    @Test
    public void searchWithoutTagListStillSendsTextAndRefreshChangesListOnUiThreadOnly() throws Exception {
        System.setProperty("http.proxyPort", "1");   // no network: the tag list does not come
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The port is set back to the test server right after the build, so only this activity's
        // tag load fails.
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Without tags there are no chips, and the search still returns the text alone.
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.chip_cloud)).getChildCount());
        ((EditText) search.findViewById(R.id.search_request_edittext)).setText("Anna");
        search.findViewById(R.id.do_search_request_button).performClick();
        assertEquals(Arrays.asList("Anna"),
                shadowOf(search).getResultIntent().getStringArrayListExtra(SearchActivity.SEARCH_RESPONSE_ACTION));

        MainActivity main = start();
        RecyclerView list = waitForThemes(main, 7);
        main.findViewById(R.id.fab).performClick();
        Thread.sleep(1000);   // the loading thread runs while the main looper stands still
        // The loading thread has had time, yet the adapter still holds seven, so the list only
        // changes once the main looper runs the posted update.
        assertEquals(7, list.getAdapter().getItemCount());
        waitForThemes(main, 7);
    }

    private static ToggleButton chipLabelled(ViewGroup chips, String label) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            ToggleButton chip = (ToggleButton) chips.getChildAt(i);
            // Labels must match exactly, count included.
            if (chip.getText().toString().equals(label)) return chip;
        }
        // A missing chip fails with its label instead of a null pointer later on.
        throw new AssertionError("no chip " + label);
    }

    @Test
    public void downloadClickBroadcastShowsAnAd() {
        MainActivity activity = start();
        int shown = InterstitialAd.getShownCount();
        // The action and tag strings are the ones the main screen's receiver answers; one
        // broadcast gives one ad.
        activity.sendBroadcast(new Intent("show_ad_action").putExtra("show_ad_tag", "show_ad_download_click"));
        idle();
        assertEquals(shown + 1, InterstitialAd.getShownCount());
    }

    @Test
    public void drawerItemsOpenTheirScreensPagesAndDialogs() {
        MainActivity a = start();
        openDrawer(a);
        // Screens and item ids are paired by index.
        Class<?>[] screens = {ProfileActivity.class, SimpleShareActivity.class, WallpapersActivity.class,
                SettingsActivity.class, CreateIconPackActivity.class};
        int[] ids = {R.id.action_profile, R.id.action_share_theme, R.id.action_open_pexels,
                R.id.action_settings, R.id.open_create_icons};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), pick(a, ids[i]).getComponent().getClassName());
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.example.themestore.donate",
                pick(a, R.id.action_ad_free).getDataString());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer",
                pick(a, R.id.activity_main_drawer_gp_page).getDataString());
        assertEquals("http://site.example", pick(a, R.id.activity_main_drawer_site).getDataString());

        pick(a, R.id.activity_main_drawer_mt_social);
        AlertDialog social = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Each of the four buttons in the social dialog starts a VIEW intent.
        for (int id : new int[]{R.id.alert_mt_social_vk, R.id.alert_mt_social_fb,
                R.id.alert_mt_social_yt, R.id.alert_mt_social_ig}) {
            social.findViewById(id).performClick();
            assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        }

        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        pick(a, R.id.action_default_font);
        // Index 0 is the first request made in this test's fresh application, the font download.
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest font = shadowOf(shadowOf(dm).getRequest(0));
        // The space is encoded in the remote link but kept in the destination file name.
        assertEquals("http://themestore.example/font/Default%20EMUI%20Font.hwt", font.getUri().toString());
        assertTrue(font.getDestination().getPath().endsWith("/HWThemes/Default EMUI Font.hwt"));
    }

    @Test
    public void themeManagerAndTelegramDependOnInstalledApps() {
        MainActivity a = start();
        openDrawer(a);
        // With no theme manager installed nothing starts and an error toast appears.
        assertNull(pick(a, R.id.open_theme_manager));
        assertEquals(a.getString(R.string.error_openning_themes), ShadowToast.getTextOfLatestToast());

        pick(a, R.id.action_open_telegram);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the messenger not installed a dialog asks; its positive button opens the store
        // page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.telegram_googleplay), shadowOf(a).getNextStartedActivity().getDataString());
        pick(a, R.id.action_open_telegram);
        // The negative button copies the chat name to the clipboard instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(a.getString(R.string.telegram_chat_name), clip.getPrimaryClip().getItemAt(0).getText().toString());

        install("com.huawei.android.thememanager");
        install("org.telegram.messenger");
        // Once both apps are installed the manager opens directly and the messenger item opens the
        // chat link with no dialog.
        assertEquals("com.huawei.android.thememanager", pick(a, R.id.open_theme_manager).getComponent().getPackageName());
        assertEquals(a.getString(R.string.telegram_chat_link), pick(a, R.id.action_open_telegram).getDataString());
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // A launcher lookup needs the package, an activity and a MAIN/LAUNCHER filter on it all
        // registered.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            pm.addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            // addIntentFilterForActivity declares a checked exception, wrapped here so callers
            // need no throws clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void profileItemFollowsSignInAndBackClosesDrawerThenNeedsTwoPresses() {
        // A sign-in result is built from an intent carrying an email before the activity starts,
        // so the drawer shows the profile item.
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, "fan@example.com"));
        try {
            MainActivity a = start();
            NavigationView nav = openDrawer(a);
            assertEquals(a.getString(R.string.profile), nav.getMenu().findItem(R.id.action_profile).getTitle().toString());
            // The first back press closes the open drawer only.
            a.onBackPressed();
            DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
            // Advancing the clock lets the close slide run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            drawer.computeScroll();   // the draw pass that ends the slide
            idle();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // With the drawer closed one press does not finish the activity; the second one does.
            a.onBackPressed();
            assertFalse(a.isFinishing());
            a.onBackPressed();
            assertTrue(a.isFinishing());
        } finally {
            // Signs out and clears UserData so the signed-in state does not reach later tests.
            Auth.GoogleSignInApi.signOut(null);
            UserData.userIsConnected = false;
            UserData.userEmail = null;
        }
    }
}
