/*
 * Shows the signed-in Google account and the themes it follows, or a sign-in panel when nobody is
 * signed in. onCreate wires the views and picks a grid or list layout from the saved UI style. It
 * then tries a silent sign-in, and a success leads to updateUILogin(true), which marks UserData
 * connected, starts loading followed themes into themeEnumList and fades the register panel out
 * before filling in name, email and photo. An interactive sign-in goes through
 * startActivityForResult with RC_SIGN_IN and handleSignInResult, which also posts the email to the
 * server. Logout signs out, clears UserData and closes the activity.
 */
package com.zenveza.gmanrainy.emuithemestore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.ThemesLoader;
import com.zenveza.gmanrainy.emuithemestore.UserData;
import com.zenveza.gmanrainy.emuithemestore.adapter.ThemesAdapter;
import com.zenveza.gmanrainy.emuithemestore.consts.SettingsConsts;
import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;
import com.zenveza.gmanrainy.emuithemestore.login.GoogleLoginImpl;
import com.zenveza.gmanrainy.emuithemestore.utils.GlideApp;
import com.zenveza.gmanrainy.emuithemestore.utils.LocaleHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.NetworkHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private RecyclerView followed_themes_recyclerview;
    private RecyclerView.Adapter recyclerViewAdapter;
    private ImageView profile_image_imageview;
    private TextView username_textview;
    private TextView email_textview;
    private Button logout_button, info_personal_data_button;
    private SignInButton gogle_sign_in_button;

    private GoogleLoginImpl googleLogin;

    /**
     * Passed to ThemesAdapter in onCreate; each loaded theme is appended here and the adapter is
     * told its insert position.
     */
    private List<ThemeEnum> themeEnumList = new ArrayList<>();
    /**
     * Set only in endLoadingThemes; the silent sign-in callbacks check it so they skip
     * updateUILogin once a load has finished.
     */
    private boolean themesIsLoaded = false;

    /**
     * Read from preferences in onCreate; it selects the layout manager and is also handed to the
     * adapter.
     */
    private int uiStyle = 0;

    final String TAG = "ProfileActivity";
    /**
     * Request code for the sign-in activity; onActivityResult handles only results that carry it,
     * and GoogleLoginImpl receives it as well.
     */
    private int RC_SIGN_IN = 940;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        username_textview = findViewById(R.id.username_textview);
        email_textview = findViewById(R.id.email_textview);

        logout_button = findViewById(R.id.logout_button);
        logout_button.setOnClickListener(logoutOnClick());

        profile_image_imageview = findViewById(R.id.profile_image_imageview);

        info_personal_data_button = findViewById(R.id.info_personal_data_button);
        // Each click inflates a fresh dialog view, and that view's OK button dismisses only the
        // dialog built with it.
        info_personal_data_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(getContext());
                View infoAlertDialogView = factory.inflate(R.layout.alert_personal_data, null);

                final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setView(infoAlertDialogView)
                        .create();

                infoAlertDialogView.findViewById(R.id.personal_data_ok_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        gogle_sign_in_button = findViewById(R.id.gogle_sign_in_button);
        gogle_sign_in_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                googleSignIn();
            }
        });

        followed_themes_recyclerview = findViewById(R.id.followed_themes_recyclerview);
        followed_themes_recyclerview.setHasFixedSize(true);

        // The preference is stored as text, with "0" when unset; Integer.parseInt throws
        // NumberFormatException if the stored text is not a number.
        uiStyle = Integer.parseInt(Utils.prefRead(getContext(), SettingsConsts.PREF_SELECT_UI_STYLE, "0"));
        initRecyclerView();

        recyclerViewAdapter = new ThemesAdapter(themeEnumList, uiStyle);
        followed_themes_recyclerview.setAdapter(recyclerViewAdapter);

        googleLogin = new GoogleLoginImpl(getContext(), RC_SIGN_IN);

        // silentSignIn hands back either a result that is already complete or one that completes
        // later, so both branches below are needed.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleLogin.getGoogleApiClient());
        // An immediate success stores the account now, but the UI is updated only once the API
        // client reports onConnected, which also records the email in UserData.
        if (opr.isDone() && opr.get().isSuccess()) {
            googleLogin.setGoogleSignInAccount(opr.get().getSignInAccount());
            googleLogin.getGoogleApiClient().registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    UserData.userIsConnected = true;
                    UserData.userEmail = googleLogin.getGoogleSignInAccount().getEmail();
                    if (!themesIsLoaded) updateUILogin(true);
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            });
        } else {
            // Otherwise wait for the asynchronous result; a failed result changes nothing here.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult result) {
                    if (result.isSuccess()) {
                        googleLogin.setGoogleSignInAccount(result.getSignInAccount());
                        if (!themesIsLoaded) updateUILogin(true);
                    }
                }
            });
        }

        // Returning true consumes the long press, so no further long-click handling runs for the
        // image.
        findViewById(R.id.profile_image_imageview).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * Uses a three-column grid only when the stored style equals GRID_STYLE; any other value gets
     * a vertical list.
     */
    private void initRecyclerView() {
        if (uiStyle == SettingsConsts.UiStyles.GRID_STYLE) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
            gridLayoutManager.setSmoothScrollbarEnabled(true);
            followed_themes_recyclerview.setLayoutManager(gridLayoutManager);
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.setSmoothScrollbarEnabled(true);
            followed_themes_recyclerview.setLayoutManager(linearLayoutManager);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale chosen by LocaleHelper, so resources resolve in
        // that language from onCreate onward.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    /**
     * Does nothing when an account is already held; otherwise it launches the Google sign-in
     * screen, whose outcome returns through onActivityResult.
     */
    private void googleSignIn() {
        if (googleLogin.getGoogleSignInAccount() == null) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleLogin.getGoogleApiClient());
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * On success it stores the account, sends the email to the server and shows the profile. A
     * response of "1" gives the "registered" toast, any other non-null text the "logged in" toast,
     * and null gives no toast. A failed result shows the register panel.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            googleLogin.setGoogleSignInAccount(result.getSignInAccount());
            String response = NetworkHelper.sendRequestInRsa("http://themestore.example/projects/hwtf/info/v2/contentProvider.php", "user_info", NetworkHelper.getUserRegisterMapParams(googleLogin.getGoogleSignInAccount().getEmail()));

            if (response != null) {
                if (response.equals("1")) {
                    Toast.makeText(getContext(), R.string.successfully_registered, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.successfully_logged, Toast.LENGTH_SHORT).show();
                }
            }

            updateUILogin(true);
        } else {
            updateUILogin(false);
        }
    }

    /**
     * With true it marks the user connected, starts the theme load and then fades out the register
     * panel; the info panel appears and is filled only when the fade ends. With false the panels
     * are swapped at once. Exceptions are logged and not rethrown.
     */
    private void updateUILogin(boolean signedIn) {
        try {
            if (signedIn) {
                UserData.userIsConnected = true;
                loadFavoriteThemes();

                Animation animProfileInloaderViewText = AnimationUtils.loadAnimation(getContext(), R.anim.profile_register_alpha_down);
                animProfileInloaderViewText.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {
                        // The register panel is hidden as the fade starts, and the info panel
                        // stays hidden until onAnimationEnd.
                        findViewById(R.id.profile_register_linearlayout).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        findViewById(R.id.profile_info_linearlayout).setVisibility(View.VISIBLE);
                        loadProfileInfo();
                    }
                });
                findViewById(R.id.profile_register_linearlayout).startAnimation(animProfileInloaderViewText);
            } else {
                findViewById(R.id.profile_info_linearlayout).setVisibility(View.GONE);
                findViewById(R.id.profile_register_linearlayout).setVisibility(View.VISIBLE);
            }
        } catch (Exception exception) {
            Log.e("updateUILogin", exception.getMessage());
        }
    }

    /**
     * Anonymous ThemesLoader: it fetches the followed-themes JSON for the signed-in email,
     * receives each theme through itemLoadedListener and the total through endLoadingThemes. Any
     * exception thrown while starting the load is caught and ignored.
     */
    private void loadFavoriteThemes() {
        try {
            new ThemesLoader(getContext()) {
                @Override
                public JSONObject getThemesJsonObject(String linkJsonObject, String nameJsonObject) throws JSONException {
                    // Dereferences the stored account, so this must run only after an account has
                    // been set.
                    String jsonResponse = NetworkHelper.sendRequestInRsa("http://themestore.example/projects/hwtf/info/v2/contentProvider.php", "user_info", NetworkHelper.getUserFollowedThemesMapParams(googleLogin.getGoogleSignInAccount().getEmail()));
                    return new JSONObject(jsonResponse);
                }

                @Override
                public void itemLoadedListener(int index, ThemeEnum themeEnum) {
                    // Append, then notify with size()-1, the new last position; after the third
                    // theme, size is 3 and position 2 is reported inserted.
                    themeEnumList.add(themeEnum);
                    recyclerViewAdapter.notifyItemInserted(themeEnumList.size() - 1);
                }

                @Override
                public void endLoadingThemes(int itemsLoadedCount) {
                    themesIsLoaded = true;
                }
            }.startLoading();
        } catch (Exception ignored) {

        }
    }

    /**
     * Runs when the register fade ends. It fades in the profile views with one shared animation
     * and fills name, email and photo from the stored account, skipping each field that is null.
     */
    private void loadProfileInfo() {
        GoogleSignInAccount data = googleLogin.getGoogleSignInAccount();

        Animation animProfileInloaderViewText = AnimationUtils.loadAnimation(getContext(), R.anim.profile_register_alpha_up);
        profile_image_imageview.startAnimation(animProfileInloaderViewText);
        username_textview.startAnimation(animProfileInloaderViewText);
        email_textview.startAnimation(animProfileInloaderViewText);
        logout_button.startAnimation(animProfileInloaderViewText);
        findViewById(R.id.favorite_themes_framelayout).startAnimation(animProfileInloaderViewText);

        String name, email;
        Uri profileImage;

        name = data.getDisplayName();
        email = data.getEmail();
        profileImage = data.getPhotoUrl();

        // Keeps UserData.userEmail in step with the account on screen.
        UserData.userEmail = email;

        if (name != null) {
            username_textview.setText(name);
        }

        if (email != null) {
            email_textview.setText(email);
        }

        if (profileImage != null) {
            // Photo URL without its query part
            String request_url = profileImage.getScheme() + "://" + profileImage.getHost() + profileImage.getPath();

            // Glide loads with a circular crop into a SimpleTarget, whose callback sets the
            // drawable on the image view.
            GlideApp.with(getContext())
                    .load(request_url)
                    .circleCrop()
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            profile_image_imageview.setImageDrawable(resource);
                        }
                    });
        }
    }

    /**
     * Sign-out is asynchronous. Local state is cleared and the activity finished only in the
     * result callback, whatever status it returns.
     */
    private View.OnClickListener logoutOnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google sign out
                Auth.GoogleSignInApi.signOut(googleLogin.getGoogleApiClient()).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                UserData.userIsConnected = false;
                                UserData.userEmail = null;
                                googleLogin.setGoogleSignInAccount(null);
                                finish();
                            }
                        });
            }
        };
    }

    /**
     * Both helpers return the activity itself.
     */
    private Context getContext() {
        return this;
    }

    private Activity getActivity() {
        return this;
    }
}
