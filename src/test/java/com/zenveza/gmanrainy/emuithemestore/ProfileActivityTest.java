/*
 * Checks Google sign-in on ProfileActivity and its effect on MainActivity under Robolectric, with
 * Auth.GoogleSignInApi's account set and read directly by the tests. signIn taps the button, picks
 * the sign-in intent out of the started activities with tapSignIn, feeds a result back through
 * receiveResult, and then runs the fade animations with settle. The signed-in user lives in
 * statics, so signedOut clears them before and after every test. Tests that check the drawer pause
 * MainActivity, sign in or out on a new ProfileActivity, then resume MainActivity before reading
 * the profile item's title.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.zenveza.gmanrainy.emuithemestore.activity.MainActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.ProfileActivity;
import com.zenveza.gmanrainy.emuithemestore.login.GoogleLoginImpl;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in through the stand-in, followed themes, silent sign-in, personal data and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest extends ServerTestBase {
    private static final String FAN = "fan@example.com";   // the seed's user, following themes 4 and 2

    /** The stand-in and UserData keep the signed-in user in statics: every test starts and ends signed out. */
    @Before
    @After
    public void signedOut() {
        // Clears the account in the API, through a fresh GoogleLoginImpl, and in both UserData
        // fields; if any one of them were left set, a test could start signed in.
        Auth.GoogleSignInApi.signOut(null);
        new GoogleLoginImpl(RuntimeEnvironment.getApplication(), 0).setGoogleSignInAccount(null);
        UserData.userIsConnected = false;
        UserData.userEmail = null;
    }

    /**
     * Packs email, display name and photo link under GoogleSignInApi's extra keys, the shape the
     * sign-in result is read from; null values are stored as given.
     */
    private static Intent account(String email, String name, String photo) {
        return new Intent().putExtra(GoogleSignInApi.EXTRA_EMAIL, email)
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name).putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, photo);
    }

    /** Runs the panels' fade animations to their end. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        final RecyclerView list = main.get().findViewById(R.id.content_main_recyclerview);
        // Waits until the adapter holds 7 items and row 0 has a holder, so callers can tap row 0
        // at once.
        waitFor(() -> list.getAdapter().getItemCount() == 7 && list.findViewHolderForAdapterPosition(0) != null);
        return main;
    }

    private static String drawerItem(MainActivity main) {
        // Tests expect R.string.profile here while a user is signed in and R.string.login after
        // sign-out.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.action_profile).getTitle().toString();
    }

    /** Taps sign-in; returns the stand-in's sign-in intent started, passing over MainActivity's permission request. */
    private static ShadowActivity.IntentForResult tapSignIn(ProfileActivity profile) {
        profile.findViewById(R.id.gogle_sign_in_button).performClick();
        Intent signIn = Auth.GoogleSignInApi.getSignInIntent(null);
        ShadowActivity.IntentForResult started;
        // Started intents are taken in order, and the loop skips others, such as the permission
        // request, until one matches by filterEquals, which ignores extras; it returns null when
        // none matches.
        do {
            started = shadowOf(profile).getNextStartedActivityForResult();
        } while (started != null && !started.intent.filterEquals(signIn));
        return started;
    }

    /** Taps sign-in and answers the stand-in's sign-in intent with data. */
    private static void signIn(ProfileActivity profile, Intent data) {
        ShadowActivity.IntentForResult started = tapSignIn(profile);
        // Without a started sign-in intent there is nothing to answer, so the test fails here with
        // a clear message.
        assertNotNull("no sign-in intent started", started);
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, data);
        settle();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static ProfileActivity profile() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    @Test
    public void signInRegistersUserAndShowsProfileEverywhere() {
        ActivityController<MainActivity> main = startMain();
        main.pause();
        ProfileActivity profile = profile();

        signIn(profile, new Intent());   // no account: nothing changes
        assertEquals(View.VISIBLE, visibility(profile, R.id.profile_register_linearlayout));
        assertEquals(View.GONE, visibility(profile, R.id.profile_info_linearlayout));

        ImageView photo = profile.findViewById(R.id.profile_image_imageview);
        // Kept so that the wait below can notice when the loaded photo replaces it.
        Drawable placeholder = photo.getDrawable();
        signIn(profile, account("new@example.com", "New User", "http://api.desktoppr.example/images/1001_thumb.jpg?sz=96"));
        // A new email gives the registered message, while FAN in the sign-out test gives the
        // logged message instead.
        assertEquals(profile.getString(R.string.successfully_registered), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(profile, R.id.profile_register_linearlayout));
        assertEquals(View.VISIBLE, visibility(profile, R.id.profile_info_linearlayout));
        assertEquals("New User", text(profile, R.id.username_textview));
        assertEquals("new@example.com", text(profile, R.id.email_textview));
        waitFor(() -> photo.getDrawable() != placeholder);   // the photo, through Glide

        // The drawer is read only after resume, once the sign-in happened on another screen.
        main.resume();
        assertEquals(main.get().getString(R.string.profile), drawerItem(main.get()));
    }

    @Test
    public void followedThemesLoadInListStyleAndFollowingOneOnMainAddsIt() {
        // Passing the data straight to the API marks FAN as signed in with no button tap, before
        // any screen starts.
        Auth.GoogleSignInApi.getSignInResultFromIntent(account(FAN, null, null));   // signed in before
        RecyclerView mainList = startMain().get().findViewById(R.id.content_main_recyclerview);
        mainList.findViewHolderForAdapterPosition(0).itemView.performLongClick();   // Graphite, id 7
        idle();
        // The like icon in the long-press sheet follows the theme, and the toast confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_like_imageview).performClick();
        waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.theme_is_followed).equals(ShadowToast.getTextOfLatestToast()));

        // A ui_style of 2 is expected to give the followed list a GridLayoutManager.
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "ui_style", "2");
        ProfileActivity profile = profile();
        settle();
        RecyclerView followed = profile.findViewById(R.id.followed_themes_recyclerview);
        assertEquals(3, followed.getAdapter().getItemCount());   // 4 and 2 from the seed, and 7
        assertTrue(followed.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void userSignedInBeforeIsSignedInOnNextStartWithoutPressing() {
        Auth.GoogleSignInApi.getSignInResultFromIntent(account(FAN, "Fan", null));
        MainActivity main = startMain().get();
        // MainActivity alone, with no tap, must pick up the earlier account and fill UserData.
        assertTrue(UserData.userIsConnected);
        assertEquals(FAN, UserData.userEmail);
        assertEquals(main.getString(R.string.profile), drawerItem(main));

        ProfileActivity profile = profile();
        settle();
        assertEquals(View.VISIBLE, visibility(profile, R.id.profile_info_linearlayout));
        assertEquals("Fan", text(profile, R.id.username_textview));
    }

    @Test
    public void infoButtonOpensPersonalDataDialogAndOkClosesIt() {
        ProfileActivity profile = profile();
        // The dialog opens with no signed-in user.
        profile.findViewById(R.id.info_personal_data_button).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.personal_data_ok_button).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void signOutClearsUserClosesScreenAndDrawerReadsLoginAgain() {
        ActivityController<MainActivity> main = startMain();
        main.pause();
        ProfileActivity profile = profile();
        signIn(profile, account(FAN, "Fan", null));
        assertEquals(profile.getString(R.string.successfully_logged), ShadowToast.getTextOfLatestToast());

        // Sign-out must finish the screen, clear UserData, and leave silentSignIn with no
        // completed result, which shows the API holds no account.
        profile.findViewById(R.id.logout_button).performClick();
        idle();
        assertTrue(profile.isFinishing());
        assertFalse(UserData.userIsConnected);
        assertNull(UserData.userEmail);
        assertFalse(Auth.GoogleSignInApi.silentSignIn(null).isDone());
        main.resume();
        assertEquals(main.get().getString(R.string.login), drawerItem(main.get()));

        // Signed out for good: the next profile screen offers sign-in again.
        ProfileActivity again = profile();
        settle();
        assertEquals(View.VISIBLE, visibility(again, R.id.profile_register_linearlayout));
        // A non-null result shows that the sign-in intent is started again.
        assertNotNull(tapSignIn(again));
    }
}
