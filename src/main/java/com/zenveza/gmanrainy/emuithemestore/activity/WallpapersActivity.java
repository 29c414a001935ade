/*
 * Shows a growing list of wallpapers fed by a DesktopperWallpapersLoader and lets the user restart
 * or switch the feed. initialize puts one null entry in the list, hands the list to a
 * DesktopperAdapter and starts the loader. Each loaded item is appended on the main thread, and
 * onLoadMore from the scroll listener asks the loader for its next page. The floating button hides
 * while the list scrolls, restarts the feed on tap, and on long press opens a dialog that sets the
 * loading type before restarting. A receiver for "show_ad_action" shows an ad on request and is
 * unregistered in onDestroy.
 */
package com.zenveza.gmanrainy.emuithemestore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.zenveza.gmanrainy.emuithemestore.DesktopperWallpapersLoader;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.adapter.DesktopperAdapter;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.enums.DesktopperWallaperEnum;
import com.zenveza.gmanrainy.emuithemestore.listeners.EndlessRecyclerViewScrollListener;
import com.zenveza.gmanrainy.emuithemestore.utils.AdMobHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.AdUtils;
import com.zenveza.gmanrainy.emuithemestore.utils.LocaleHelper;
import com.zenveza.gmanrainy.emuithemestore.views.WallpaperSource;

import java.util.ArrayList;
import java.util.List;

public class WallpapersActivity extends AppCompatActivity {
    private FloatingActionButton floatingActionButton;
    private DesktopperWallpapersLoader desktopperWallpapersLoader;
    private RecyclerView wallpapers_recyclerview;
    private RecyclerView.Adapter wallpapersAdapter;

    /**
     * Shared by the adapter and the loader callback. resetRecyclerViewAdapter swaps in a new list,
     * and onItemLoaded reads this field each time it runs, so later items go to whichever list is
     * current.
     */
    private List<DesktopperWallaperEnum> wallpaperEnumsList = new ArrayList<>();
    private WallpaperSource wallpaperEnumSource = null;
    private String popularDefaultUrl = "http://store.example:8080/?get_popular_wallpapers=1";
    /**
     * %s is a String.format slot for the query text; page size and page number are fixed in the
     * template.
     */
    private String findRequestDefaultUrl = "http://api.pexels.com/v1/search?query=%s&per_page=40&page=1";
    /**
     * Both request fields start out holding the popular URL.
     */
    private String currentFindRequest = popularDefaultUrl;
    private String nextFindRequest = currentFindRequest;
    private boolean usePupular = true;
    private AdUtils adUtils = null;
    private BroadcastReceiver adBroadcastReceiver;
    /**
     * Guards the tap handler against re-entry; it is set before a reset and cleared inside it.
     */
    private boolean inUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpapers);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both calls run inside onCreate, so the loader used by the button handlers exists before
        // any tap can be delivered.
        defaultInit();
        initialize();
    }
    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity is built, so its resources and every
        // string it loads use the locale LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.wrap(base,LocaleHelper.getLocaleForSet(base)));
    }
    private void defaultInit() {
        floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!inUpdate) {
                    inUpdate = true;
                    resetRecyclerViewAdapter();
                }
            }
        });
        floatingActionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                showFindRequestAlert();
                return true;
            }
        });
    }
    private void initialize() {
        adUtils = new AdUtils(getContext());
        desktopperWallpapersLoader = new DesktopperWallpapersLoader() {
            @Override
            public void onItemLoaded(final DesktopperWallaperEnum wallaperEnum) {
                // Posting keeps every list change and adapter notification on the main thread, in
                // the order loaded (a view's post, while the view is being attached, may not).
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wallpaperEnumsList.add(wallaperEnum);
                        // The item was just appended, so its position is the new last index, size
                        // - 1.
                        wallpapersAdapter.notifyItemInserted(wallpaperEnumsList.size() - 1);
                    }
                });
            }
        };
        wallpapers_recyclerview = findViewById(R.id.wallpapers_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        wallpapers_recyclerview.setLayoutManager(linearLayoutManager);
        // Tells RecyclerView that item inserts and removals do not change its own size, so it need
        // not remeasure itself on each change.
        wallpapers_recyclerview.setHasFixedSize(true);
        wallpapersAdapter = new DesktopperAdapter(wallpaperEnumsList);
        wallpapers_recyclerview.setAdapter(wallpapersAdapter);
        // A null entry goes in first, ahead of every loaded item, and the same is done again after
        // each reset.
        wallpaperEnumsList.add(null);
        wallpapersAdapter.notifyDataSetChanged();
        wallpapers_recyclerview.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page and count arguments are not used; the loader is only told to fetch its
                // next page.
                if (desktopperWallpapersLoader != null)
                    desktopperWallpapersLoader.loadNextPage();
            }
            @Override
            public void onScrolled(int scrollDelta, int scrollTotal) {
                // Only moves of more than 5 in either direction hide the button, e.g. a delta of 3
                // leaves it shown while -8 hides it.
                if (scrollDelta < -5 || scrollDelta > 5)
                    if (floatingActionButton.isShown())
                        floatingActionButton.hide();
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The button comes back once scrolling comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !floatingActionButton.isShown())
                    floatingActionButton.show();
            }
        });
        // Loading starts only after the adapter and the null entry are in place, because
        // onItemLoaded notifies wallpapersAdapter.
        desktopperWallpapersLoader.startLoading();
        adBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other tags sent on the same action are ignored, and a failure in the ad call is
                // only logged.
                String tag = intent.getStringExtra("show_ad_tag");
                if ("show_ad_download_click".equals(tag)) {
                    try {
                        AdMobHelper.show();
                    } catch (Exception e) {
                        Log.e("adBroadcast", e.getMessage());
                    }
                }
            }
        };
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(adBroadcastReceiver, new IntentFilter("show_ad_action"));
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(adBroadcastReceiver);
        super.onDestroy();
    }
    /**
     * Posts a notification with id 321 for each WALLPAPER_DOWNLOAD_NOTIFICATION_ACTION broadcast;
     * reusing one id makes each new notification replace the previous one instead of stacking.
     */
    private void initReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String contentTitle = "";
                String contentText = "";
                Notification notification = new Notification.Builder(getContext())
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(321,notification);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Consts.WALLPAPER_DOWNLOAD_NOTIFICATION_ACTION);
        registerReceiver(receiver, intentFilter);
    }
    private void resetRecyclerViewAdapter() {
        // Size is captured before clear, because the removal notice below needs the old count,
        // e.g. 41 entries gives notifyItemRangeRemoved(0, 41).
        final int size = wallpaperEnumsList.size();
        wallpaperEnumsList.clear();
        // The field points to a fresh list before reload, so items the loader delivers next land
        // in the new list rather than the cleared one.
        wallpaperEnumsList = new ArrayList<>();
        // Both callers run on the main thread, so this runnable executes at once, before inUpdate
        // is cleared and the loader reloads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // wallpapersAdapter still refers to the old adapter here, so the removal is
                // reported to the adapter that was showing those rows.
                wallpapersAdapter.notifyItemRangeRemoved(0, size);
                // A new adapter is built over the new list and attached, then gets its leading
                // null entry as in initialize.
                wallpapersAdapter = new DesktopperAdapter(wallpaperEnumsList);
                wallpapers_recyclerview.setAdapter(wallpapersAdapter);
                wallpaperEnumsList.add(null);
                wallpapersAdapter.notifyDataSetChanged();
            }
        });
        inUpdate = false;
        // Reload comes last, after the new list and adapter are attached, so newly loaded items
        // follow the null entry.
        desktopperWallpapersLoader.reload();
    }
    private void showFindRequestAlert() {
        // Inflated with a null parent because the dialog supplies the container through setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.alert_find_request_wallpaper,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        dialogView.findViewById(R.id.alert_find_request_wallpaper_popular_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popular button sets loading type 1 and the random button sets type 2; each
                // then restarts the list and closes the dialog.
                desktopperWallpapersLoader.setLoadingType(1);
                resetRecyclerViewAdapter();
                alertDialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.alert_find_request_wallpaper_random_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                desktopperWallpapersLoader.setLoadingType(2);
                resetRecyclerViewAdapter();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Both helpers return the activity itself: getActivity gives access to the layout inflater,
     * and getContext supplies the Context for builders.
     */
    private Activity getActivity() {
        return this;
    }
    private Context getContext() {
        return this;
    }

}
