/*
 * Main screen of a theme catalogue: it shows themes in a list or a grid, with a navigation drawer
 * for search, other screens and external links, and a floating button that reloads the list.
 * loadThemes starts a background thread. That thread can clear the shared themeEnumList through
 * resetRecyclerViewAdapter, then runs a ThemesLoader whose callbacks add each theme on the UI
 * thread and, at the end, clear inUpdate and refresh the adapter. The search result (responseList)
 * comes back through onActivityResult and is handed to every later loader. onCreate must run
 * defaultInit (toolbar, drawer, floating button, drawerMenu) before initialize (recycler view,
 * adapter, ad receiver), then the silent Google sign-in, which updates the drawer's profile item,
 * and only then the first load.
 */
package com.zenveza.gmanrainy.emuithemestore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.ThemesLoader;
import com.zenveza.gmanrainy.emuithemestore.UserData;
import com.zenveza.gmanrainy.emuithemestore.adapter.ThemesAdapter;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.consts.SettingsConsts;
import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;
import com.zenveza.gmanrainy.emuithemestore.login.GoogleLoginImpl;
import com.zenveza.gmanrainy.emuithemestore.utils.AdMobHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.EmuiChecker;
import com.zenveza.gmanrainy.emuithemestore.utils.LocaleHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;
import com.zenveza.gmanrainy.emuithemestore.views.ViewInflater;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    final String TAG = MainActivity.class.getSimpleName();

    private RecyclerView content_main_recyclerview;
    /**
     * Replaced by a new ThemesAdapter on every clearing reload; each instance wraps the same
     * themeEnumList, so anything that holds the old adapter stops receiving updates.
     */
    private RecyclerView.Adapter recyclerViewAdapter;

    private TextView nav_view_footer_version;

    private FloatingActionButton floatingActionButton;
    private Menu drawerMenu;
    private DrawerLayout drawer_layout;

    /**
     * Read from preferences in initialize and again at the start of every clearing reload, so a
     * style picked in settings takes effect on the next refresh.
     */
    private int uiStyle = 0;//2 grid, otherwise linear
    /**
     * Guards loadThemes so that only one loader thread runs at a time: set before the thread
     * starts, cleared in endLoadingThemes or when the thread catches an exception.
     */
    private boolean inUpdate = false;

    /**
     * Matched in onActivityResult to pick out the answer from SearchActivity among other activity
     * results.
     */
    private final static int SEARCH_REQUEST_CODE = 512;//search request code
    private ImageView nav_header_main_find_button;
    private EditText nav_header_main_search_edittext;
    private String searchValue = "";
    /**
     * Null until the first search returns; from then on each ThemesLoader receives it, and it is
     * sent back to SearchActivity as the current value when the search field is tapped.
     */
    private List<String> responseList;//search response list

    /**
     * Registered in initialize and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private BroadcastReceiver adBroadcastReceiver;

    private GoogleLoginImpl googleLogin = null;
    private int RC_SIGN_IN = 137;

    /**
     * Single list instance shared by every ThemesAdapter; it is only changed on the UI thread, by
     * additions in itemLoadedListener and by the clear in resetRecyclerViewAdapter.
     */
    private final List<ThemeEnum> themeEnumList = new ArrayList<>();

    /**
     * Set by the first back press and reset by a delayed task 2000 ms later; a back press while it
     * is true leaves the activity.
     */
    private boolean isDoubleBackPressedOnce = false;

    /** Override */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permits every operation on the main thread under StrictMode, so disk or network access
        // there is not flagged; set before super.onCreate so it covers all of creation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle(R.string.app_name);//set default app's title

        //default init
        defaultInit();

        //initialize some fields
        initialize();

        //init Google login
        googleLoginInit();

        //init AdMob
        AdMobHelper.init(getContext());

        //hide the refresh button while scrolling, show it again when scrolling stops
        content_main_recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !floatingActionButton.isShown()) {
                    floatingActionButton.show();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only movement of more than 5 pixels in either direction hides the button: dy = 3
                // leaves it visible, dy = -8 hides it; onScrollStateChanged brings it back once
                // scrolling is idle.
                if ((dy < -5 || dy > 5) && floatingActionButton.isShown()) {
                    floatingActionButton.hide();
                }
            }
        });

        // Runs last because it needs the recycler view and adapter from initialize and the
        // floating button from defaultInit.
        loadThemes(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the chosen locale before the activity resolves any
        // resources, so every string and layout comes from that locale.
        super.attachBaseContext(LocaleHelper.wrap(base, LocaleHelper.getLocaleForSet(base)));
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in initialize; the receiver is unregistered before the
        // activity is torn down.
        unregisterReceiver(adBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Relaunches carrying a new intent reach processIntent, which only reacts to the
        // theme-manager action.
        processIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back only closes it and does not count toward the double
        // press.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        } else {
            /**
             Double back press handle
             */
            if (isDoubleBackPressedOnce) {
                super.onBackPressed();
                return;
            }

            // Trace: a press at 0 s shows the toast; a press at 1.5 s exits; had the second press
            // come at 2.5 s, the flag would already be reset and the toast would show again.
            isDoubleBackPressedOnce = true;

            Toast.makeText(getContext(), R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();

            // The handler is created on the main thread here, so the reset runs there too, after
            // 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDoubleBackPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only accepted results from the search screen count; a cancelled search leaves
        // responseList and the list as they were.
        if (requestCode == SEARCH_REQUEST_CODE && resultCode == RESULT_OK) {
            responseList = data.getStringArrayListExtra(SearchActivity.SEARCH_RESPONSE_ACTION);
            // The first entry of the result is shown in the drawer's search field; the whole list
            // then drives the reload.
            if (responseList != null && responseList.get(0) != null) {
                nav_header_main_search_edittext.setText(responseList.get(0));
            }

            //Close drawer
            drawer_layout.closeDrawer(GravityCompat.START);
            // Clears the list and loads page 0 again with the new responseList; the call is
            // dropped if a load is already running.
            loadThemes(true);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.action_profile: {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                break;
            }
            case R.id.action_share_theme: {
                startActivity(new Intent(getActivity(), SimpleShareActivity.class));
                break;
            }
            case R.id.action_open_pexels: {
                startActivity(new Intent(getActivity(), WallpapersActivity.class));
                break;
            }
            case R.id.open_theme_manager: {
                // executeAppByPackage returns false when the theme manager package can't be
                // launched, which is reported with a toast.
                if (!Utils.executeAppByPackage(getContext(), Consts.HMTHEMES_PACKAGE)) {
                    Toast.makeText(getContext(), R.string.error_openning_themes, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.action_default_font: {
                // The download URL goes through Utils.fixUrl first, and the download is labelled
                // with the default_font string.
                Utils.downloadTheme(getContext(),
                        Utils.fixUrl("http://themestore.example/font/Default EMUI Font.hwt"),
                        getString(R.string.default_font));
                break;
            }
            case R.id.action_open_telegram: {
                openTelegram();
                break;
            }
            case R.id.action_ad_free: {
                Utils.openPageInBrowser(getContext(),
                        "https://play.google.com/store/apps/details?id=com.example.themestore.donate");
                break;
            }
            case R.id.action_settings: {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            }
            case R.id.open_create_icons: {
                startActivity(new Intent(getActivity(), CreateIconPackActivity.class));
                break;
            }
            case R.id.activity_main_drawer_gp_page: {
                Utils.openPageInBrowser(getContext(),
                        Consts.GOOGLE_PLAY_GMANRAINY_LINK);
                break;
            }
            case R.id.activity_main_drawer_site: {
                Utils.openPageInBrowser(getContext(), "http://site.example");
                break;
            }
            case R.id.activity_main_drawer_mt_social: {
                showSocialNetworks(getContext());
                break;
            }
            default:break;
        }

        // Runs after every item, including unknown ids, so the drawer always closes once a choice
        // is made.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        //true для того, чтобы элемент был выделен в меню
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the drawer's profile title each time the activity comes back to the
        // foreground, for example after ProfileActivity.
        updateUILogin();
    }
    /** END Override */

    /** Custom methods */
    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }

    private void defaultInit() {
        //request permissions
        ActivityCompat.requestPermissions(getActivity(),
                Consts.PERMISSION_STRING_ARRAY, 1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //reset ui elements
        floatingActionButton = findViewById(R.id.fab);
        drawer_layout = findViewById(R.id.drawer_layout);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a load is running, instead of queueing another reload.
                if (!MainActivity.this.inUpdate)
                    loadThemes(true);
            }
        });

        floatingActionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) { return false; }
        });

        // The footer version is looked up and filled in only once per activity instance.
        if (nav_view_footer_version == null) {
            nav_view_footer_version = findViewById(R.id.nav_view_footer_version);

            try {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;

                // Any failure while reading package info, such as NameNotFoundException, is only
                // logged, and the footer keeps its layout text.
                nav_view_footer_version.setText(getString(R.string.version_nav_footer, version));
            } catch (Exception e) { Log.e("defaultInit", e.getMessage()); }
        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // The search field and the find button are looked up and wired only on the first
                // opening of the drawer; later openings find the fields non-null and skip this.
                if (nav_header_main_search_edittext == null) {
                    nav_header_main_search_edittext = findViewById(R.id.nav_header_main_search_edittext);

                    nav_header_main_search_edittext.setImeActionLabel("", 66);

                    nav_header_main_search_edittext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The current field text is captured before the search screen opens.
                            searchValue = nav_header_main_search_edittext.getText().toString();

                            Intent intent = new Intent(getContext(), SearchActivity.class);

                            // When an earlier search result exists, a copy of it goes to
                            // SearchActivity as CURRENT_SEARCH_VALUE.
                            if (responseList != null) {
                                intent.putStringArrayListExtra(
                                        SearchActivity.CURRENT_SEARCH_VALUE, new ArrayList<>(responseList));

                                String response = responseList.get(0);
                            }

                            // The answer arrives in onActivityResult under SEARCH_REQUEST_CODE.
                            startActivityForResult(intent, SEARCH_REQUEST_CODE);
                        }
                    });
                }

                if (nav_header_main_find_button == null) {
                    nav_header_main_find_button = findViewById(R.id.nav_header_main_find_button);
                    nav_header_main_find_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The find button hides the keyboard, reloads with the current
                            // responseList and closes the drawer.
                            Utils.hideKeyboard(getContext());

                            loadThemes(true);

                            //Close drawer
                            drawer_layout.closeDrawers();
                        }
                    });
                }
            }
        };

        // Registering the toggle as the drawer listener lets it animate the toolbar icon and run
        // the onDrawerOpened override above; syncState aligns the icon with the drawer's current
        // state.
        drawer_layout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // drawerMenu stays null if the navigation view is missing; updateUILogin's catch then
        // absorbs the failed lookup.
        if (navigationView != null)
            drawerMenu = navigationView.getMenu();

        navigationView.setNavigationItemSelectedListener(this);
    }

    private void initialize() {
        // ViewInflater.inflater is a shared static, set only on the first creation.
        if (ViewInflater.inflater == null)
            ViewInflater.inflater = (LayoutInflater)
                    getContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        // The detected EMUI version is stored in UserData for other classes and used just below.
        UserData.emuiVersionCode = EmuiChecker.getEmuiVersion();

        content_main_recyclerview = findViewById(R.id.content_main_recyclerview);
        content_main_recyclerview.setHasFixedSize(true);
        // The style preference is stored as a string and parsed to an int; "0" is the default when
        // it is absent.
        uiStyle = Integer.parseInt(Utils.prefRead(getContext(), SettingsConsts.PREF_SELECT_UI_STYLE, "0"));

        initRecyclerView();
        recyclerViewAdapter = new ThemesAdapter(themeEnumList, uiStyle);
        content_main_recyclerview.setAdapter(recyclerViewAdapter);

        try {
            // Runs only while the EMUI version preference is unset. It maps detected codes to
            // stored values 0→0, 3→1, 4→2, 5→3 and 8→4; any other code writes nothing, so the
            // preference stays unset and the mapping is tried again on the next creation.
            if (Utils.prefRead(getContext(), SettingsConsts.PREF_EMUI_VERSION, null) == null) {
                switch (UserData.emuiVersionCode) {
                    case 0: {
                        Utils.prefWrite(getContext(), SettingsConsts.PREF_EMUI_VERSION, 0L);
                        break;
                    }
                    case 3: {
                        Utils.prefWrite(getContext(), SettingsConsts.PREF_EMUI_VERSION, 1L);
                        break;
                    }
                    case 4: {
                        Utils.prefWrite(getContext(), SettingsConsts.PREF_EMUI_VERSION, 2L);
                        break;
                    }
                    case 5: {
                        Utils.prefWrite(getContext(), SettingsConsts.PREF_EMUI_VERSION, 3L);
                        break;
                    }
                    case 8: {
                        Utils.prefWrite(getContext(), SettingsConsts.PREF_EMUI_VERSION, 4L);
                        break;
                    }
                }
            }
        } catch (Exception e) { Log.e("initialize", e.getMessage()); }

        // Listens for the "show_ad_action" broadcast; only the extra "show_ad_tag" equal to
        // "show_ad_download_click" shows an ad, and a failure in AdMobHelper.show is only logged.
        adBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("show_ad_tag");
                if (action.equals("show_ad_download_click")) {
                    try {
                        AdMobHelper.show();
                    } catch (Exception e) {
                        Log.e("adBroadcast", e.getMessage());
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("show_ad_action");

        registerReceiver(adBroadcastReceiver , intentFilter);
    }

    private void initRecyclerView() {
        // Grid style gives a 3-column grid; every other value gives a vertical list.
        if (uiStyle == SettingsConsts.UiStyles.GRID_STYLE) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
            gridLayoutManager.setSmoothScrollbarEnabled(true);
            content_main_recyclerview.setLayoutManager(gridLayoutManager);
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            linearLayoutManager.setSmoothScrollbarEnabled(true);
            content_main_recyclerview.setLayoutManager(linearLayoutManager);
        }
    }

    /**
     * The login helper is created once and its API client connected before the silent sign-in is
     * attempted.
     */
    private void googleLoginInit() {
        if (googleLogin == null) {
            googleLogin = new GoogleLoginImpl(getContext(), RC_SIGN_IN);
        }

        googleLogin.getGoogleApiClient().connect();

        OptionalPendingResult<GoogleSignInResult> opr =
                Auth.GoogleSignInApi.silentSignIn(googleLogin.getGoogleApiClient());
        // When silent sign-in has already succeeded, the account is stored and the connected flag
        // and email are set once the client connects. Otherwise the user is marked disconnected at
        // once and a callback waits for the pending result, setting the flag on success.
        if (opr.isDone() && opr.get().isSuccess()) {
            googleLogin.setGoogleSignInAccount(opr.get().getSignInAccount());
            googleLogin.getGoogleApiClient().registerConnectionCallbacks(
                    new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                            UserData.userIsConnected =
                                    googleLogin.getGoogleApiClient().isConnected();
                            UserData.userEmail =
                                    googleLogin.getGoogleSignInAccount().getEmail();
                            updateUILogin();
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            updateUILogin();
                        }
                    });
        } else {
            UserData.userIsConnected = false;
            updateUILogin();
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult result) {
                    if (result.isSuccess()) {
                        googleLogin.setGoogleSignInAccount(result.getSignInAccount());
                        UserData.userIsConnected = true;
                        updateUILogin();
                    }
                }
            });
        }
    }

    private void updateUILogin() {
        try {
            // The profile title needs both the connected flag and an account; the email is
            // refreshed from the account here, which also covers the asynchronous sign-in path,
            // since that path does not set it.
            if (UserData.userIsConnected && googleLogin.getGoogleSignInAccount() != null) {
                drawerMenu.findItem(R.id.action_profile).setTitle(R.string.profile);
                UserData.userEmail = googleLogin.getGoogleSignInAccount().getEmail();
            } else {
                drawerMenu.findItem(R.id.action_profile).setTitle(R.string.login);
            }
        } catch (Exception e) { Log.e("MainActivity", e.getMessage()); }
    }

    private void processIntent(Intent intent) {
        // Only OPEN_THEME_MANAGER_ACTION launches the theme manager; a false return and an
        // exception both show the same error toast.
        if (intent.getAction().equals(Consts.OPEN_THEME_MANAGER_ACTION)) {
            try {
                if (!Utils.executeAppByPackage(getContext(), Consts.HMTHEMES_PACKAGE)) {
                    Toast.makeText(getContext(), R.string.error_openning_themes, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.error_openning_themes, Toast.LENGTH_SHORT).show();
                Log.e("processIntent", e.getMessage());
            }
        }
    }

    private void loadThemes(boolean needClear) {
        // Convenience form that always loads the first page, page 0.
        loadThemes(needClear, 0);
    }

    private void loadThemes(final boolean needClear, final int page) {
        // A call that arrives while a load is running is dropped, not queued.
        if (!inUpdate) {
            inUpdate = true;

            Thread loadThemes = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A clearing load first hides the floating button on the UI thread, then
                        // empties the list.
                        if (needClear) {
                            MainActivity.this.floatingActionButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (MainActivity.this.floatingActionButton.isShown()) {
                                        MainActivity.this.floatingActionButton.hide();
                                    }
                                }
                            });

                            // The clear is posted to the UI thread before the loader starts, so
                            // items that the loader later posts from another thread through
                            // runOnUiThread are queued after it.
                            resetRecyclerViewAdapter();
                        }

                        // The loader receives the page number and the current responseList; this
                        // anonymous subclass turns its callbacks into list and adapter updates.
                        ThemesLoader themesLoader =
                                new ThemesLoader(MainActivity.this.getContext(), page, responseList) {
                            @Override
                            public void endLoadingThemes(int totalItems) {
                                // inUpdate is cleared first, so the floating button and the find
                                // button can start a new load as soon as this callback runs.
                                MainActivity.this.inUpdate = false;

                                MainActivity.this.floatingActionButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!MainActivity.this.floatingActionButton.isShown()) {
                                            MainActivity.this.floatingActionButton.show();
                                        }
                                    }
                                });

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Items were added without per-item notifications, so one
                                        // full refresh shows everything loaded in this round.
                                        recyclerViewAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            @Override
                            public void itemLoadedListener(int itemNumber, final ThemeEnum readyTheme) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only adds to the shared list; the adapter learns of the
                                        // new items at endLoadingThemes.
                                        themeEnumList.add(readyTheme);
                                    }
                                });
                            }
                        };
                        themesLoader.startLoading();
                    } catch (Exception e) { MainActivity.this.inUpdate = false; Log.e("loadThemes", e.getMessage()); }
                }
            });

            loadThemes.start();
        }
    }

    private void resetRecyclerViewAdapter() {
        // Re-reads the style on the calling thread so that the UI-thread task below builds the
        // layout manager and adapter for the current setting.
        uiStyle = Integer.parseInt(Utils.prefRead(getContext(), SettingsConsts.PREF_SELECT_UI_STYLE, "0"));

        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The size is taken before the clear so that the removal notice covers the old
                // items: with 30 themes, notifyItemRangeRemoved(0, 30) goes to the old adapter
                // before a new adapter over the now empty list is set.
                final int size = themeEnumList.size();

                themeEnumList.clear();
                // The layout manager is rebuilt so that a change between grid and list takes
                // effect.
                initRecyclerView();

                recyclerViewAdapter.notifyItemRangeRemoved(0, size);
                recyclerViewAdapter = new ThemesAdapter(themeEnumList, uiStyle);
                content_main_recyclerview.setAdapter(recyclerViewAdapter);
            }
        });
    }

    private void showSocialNetworks(Context context) {
        // Inflated without a parent, since it becomes the dialog's content view.
        final View socialView = LayoutInflater.from(context).inflate(R.layout.alert_mt_social, null);
        final AlertDialog.Builder socialBuilder = new AlertDialog.Builder(context,
                R.style.CustomAlertBackground);
        socialBuilder.setView(socialView);
        AlertDialog alertDialog = socialBuilder.create();

        // Replaces the dialog window's background with the app's custom drawable.
        alertDialog.getWindow().setBackgroundDrawable(
                context.getResources().getDrawable(R.drawable.custom_alert_dialog_bg));

        // Each icon opens its link with ACTION_VIEW; the dialog stays open after a tap.
        socialView.findViewById(R.id.alert_mt_social_vk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Consts.SOCIAL_VK_LINK)));
            }
        });

        socialView.findViewById(R.id.alert_mt_social_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/example_team/")));
            }
        });

        socialView.findViewById(R.id.alert_mt_social_yt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Consts.SOCIAL_YT_LINK)));
            }
        });

        socialView.findViewById(R.id.alert_mt_social_ig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Consts.SOCIAL_IG_LINK)));
            }
        });

        alertDialog.show();
    }

    private void openTelegram() {
        // The string telegram_chat_link is used as the URI to open, and telegram_chat_name is what
        // gets copied when the app is missing.
        String chatName = getString(R.string.telegram_chat_name);
        String chatId = getString(R.string.telegram_chat_link);

        openTelegramChat(chatId, chatName);
    }

    private void openTelegramChat(String chatId, final String chatName) {
        // With Telegram installed, the chat link is opened directly. Otherwise a dialog offers the
        // store page or copies the chat name to the clipboard.
        if (Utils.isAppInstalled(getContext(), Consts.TELEGRAM_PACKAGE_NAME)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(chatId));
            startActivity(intent);
        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.cant_have_telegram_message)
                    .setPositiveButton(R.string.google_play_page,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.telegram_googleplay))));
                        }
                    })
                    .setNegativeButton(R.string.copy_telegram_chat,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ClipboardManager clipboard = (ClipboardManager)
                                    getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", chatName);
                            clipboard.setPrimaryClip(clip);
                        }
                    })
                    .show();
        }
    }

}
