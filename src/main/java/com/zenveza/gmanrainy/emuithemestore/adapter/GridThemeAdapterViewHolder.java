/*
 * Shows one theme in a grid cell and drives everything a user can do from it. The adapter must
 * call mainSaidInit first to find the cell's views and attach the click handler. After that,
 * loadThemeInfoFromThemeEnum fills the cell from a ThemeEnum, and recycle cancels the thumbnail
 * load. A tap opens an info dialog that lists the theme's details and streams its screenshots in
 * on a worker thread. Buttons in the dialog enqueue the theme file with DownloadManager, copy its
 * link, or toggle a follow on the server. On completion the download posts a toast and a
 * notification that opens MainActivity.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.UserData;
import com.zenveza.gmanrainy.emuithemestore.activity.MainActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.ScreenSlideActivity;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.AdMobHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.FileUtils;
import com.zenveza.gmanrainy.emuithemestore.utils.GlideApp;
import com.zenveza.gmanrainy.emuithemestore.utils.NetworkHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class GridThemeAdapterViewHolder extends RecyclerView.ViewHolder {

    private View rootView;
    private ImageView tumbnailPreviewImageView;
    private TextView titleTextView;
    private TextView downloadsTextView;
    /**
     * Theme shown by this cell. It is set on each bind and read by every dialog, download and
     * follow handler, so those act on whichever theme was bound last.
     */
    private ThemeEnum themeEnum;
    private static final String TAG = "GridThemeViewHolder";
    /**
     * Set by mainSaidInit and never cleared, so the adapter can tell whether the view lookups have
     * already run for this holder.
     */
    private boolean mainSaidInitDone = false;
    /**
     * True between a bind and the next recycle; isLoadDone reports it to the adapter.
     */
    private boolean loadTumbnailPerviewDone = false;
    /**
     * Raised before the info dialog is built and lowered only by its dismiss listener, so repeated
     * taps cannot stack several dialogs.
     */
    private boolean alertIsShowing = false;
    /**
     * Keeps the Glide target for the current thumbnail so recycle can clear that exact request
     * when the cell is reused.
     */
    private SimpleTarget<Drawable> tumbnailTarget;

    public GridThemeAdapterViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
    }

    /**
     * Must run before loadThemeInfoFromThemeEnum, because the bind writes into the three views
     * looked up here.
     */
    public void mainSaidInit() {
        tumbnailPreviewImageView = rootView.findViewById(R.id.tumbnile_preview_imageview);
        titleTextView = rootView.findViewById(R.id.theme_title_textview);
        downloadsTextView = rootView.findViewById(R.id.theme_downloads_textview);
        rootView.setOnClickListener(rootViewOnClick());
        mainSaidInitDone = true;
    }

    /**
     * Requests the rounded, disk-cached thumbnail asynchronously, so the placeholder shows until
     * onResourceReady swaps in the image. Title and download count are set at once, and the cell
     * slides in through callAnimation.
     */
    public void loadThemeInfoFromThemeEnum(ThemeEnum themeEnum) {
        this.themeEnum = themeEnum;
        tumbnailTarget = GlideApp.with(tumbnailPreviewImageView)
                .load(getThumbnailUrl(this.themeEnum))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.pexels_loading_bg)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                        tumbnailPreviewImageView.setImageDrawable(drawable);
                    }
                });
        titleTextView.setText(this.themeEnum.title);
        downloadsTextView.setText(this.themeEnum.downloads);

        // The start callback does nothing and the end callback is null, so this call only plays
        // the swipe animation.
        callAnimation(rootView, R.anim.cardview_translate_swipe_right_to_left, new Callable() {
            @Override
            public Object call() throws Exception {
                return null;
            }
        }, null);

        loadTumbnailPerviewDone = true;
    }

    private View.OnClickListener rootViewOnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (alertIsShowing) {
                    return;
                }

                // Showing info alert
                showThemeInfoAlert();
            }
        };
    }

    /**
     * Builds and shows the theme's detail dialog. The ad counter is advanced first, so every
     * opening counts toward the next ad.
     */
    private void showThemeInfoAlert() {

        alertIsShowing = true;
        showAdIfNeed();
        // Get Alert View
        View alertView = LayoutInflater.from(rootView.getContext()).inflate(R.layout.alert_grid_theme_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
        builder.setView(alertView);

        AlertDialog infoDialog = builder.create();
        // The enter and exit animation style is written into the window attributes before show(),
        // so it applies to this dialog's appearance.
        infoDialog.getWindow().getAttributes().windowAnimations = R.style.DialogThemeWithAnimation;

        Window window = infoDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(rootView.getContext().getResources().getDrawable(R.drawable.screenshots_alert_dialog_bg));

        // Setup dialog listener
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                alertIsShowing = false;
            }
        });

        // Show Info Dialog
        infoDialog.show();

        LinearLayout screenshotsLinearLayout = alertView.findViewById(R.id.screenshots_linearlayout);
        loadScreenshots(screenshotsLinearLayout);

        // Setting data
        ((TextView) alertView.findViewById(R.id.title_textview)).setText(themeEnum.title);
        ((TextView) alertView.findViewById(R.id.author_textview)).setText(themeEnum.author);
        ((TextView) alertView.findViewById(R.id.version_textview)).setText(themeEnum.version);
        ((TextView) alertView.findViewById(R.id.emui_version_textview)).setText(themeEnum.emui_version);
        ((TextView) alertView.findViewById(R.id.size_textview)).setText(themeEnum.size / 1000000L + "MB");


        Button downloadButton = alertView.findViewById(R.id.download_theme_button);
        downloadButton.setOnClickListener(downloadButtonOnClickListener());
        downloadButton.setOnLongClickListener(downloadButtonOnLongClickListener());

        // The follow button appears only for a connected user. Its click handler checks the flag
        // again, since the flag can change while the dialog is open.
        if (UserData.userIsConnected) {
            Button followButton = alertView.findViewById(R.id.follow_theme_button);
            followButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(followButtonOnClick());
        }
    }

    /**
     * Walks the screenshot links on a new thread and creates one ImageView per link. Each view is
     * posted to the container's UI thread, where Glide loads it and it is appended. Posts run in
     * order, so the screenshots keep the list's order.
     */
    private void loadScreenshots(final LinearLayout screenshotsLinearLayout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> bitmaps_link_list = themeEnum.getBitmapsLinks();

                for (int i = 0; i < bitmaps_link_list.size(); i++) {
                    try {
                        final ImageView imageView = (ImageView) LayoutInflater.from(rootView.getContext()).inflate(R.layout.theme_screenshoots_tumbnail, null);
                        // The index passed here becomes the slide the full-screen viewer opens at
                        // when this thumbnail is tapped.
                        imageView.setOnClickListener(compressedImageOnClick(i));
                        final int index = i;
                        // Width wraps the image; height matches the container's configured height.
                        // Set before the post, while the view is not yet attached.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                screenshotsLinearLayout.getLayoutParams().height);
                        imageView.setLayoutParams(layoutParams);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        screenshotsLinearLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(imageView)
                                        .load(bitmaps_link_list.get(index))
                                        .into(imageView);
                                screenshotsLinearLayout.addView(imageView);
                            }
                        });
                    } catch (Exception coreException) {
                        Log.e("load_theme_previews", coreException.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Counts opened info dialogs across all cells through a shared static counter. The fifth
     * opening resets it to zero and shows an ad, so opens 1 to 4 do nothing and every fifth one
     * shows an ad.
     */
    private void showAdIfNeed() {
        UserData.countShownThemes++;
        if (UserData.countShownThemes == 5) {
            UserData.countShownThemes = 0;
            AdMobHelper.show();
        }
    }

    /**
     * Builds the viewer's link list from count_previews rather than from the loaded screenshot
     * list. With count_previews 3 it passes names numbered 0, 1 and 2, and it passes i as the
     * starting slide.
     */
    private View.OnClickListener compressedImageOnClick(final int i) {
        return new View.OnClickListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onClick(View v) {

                // Get links
                List<String> linksList = new ArrayList<String>();
                for (int j = 0; j < themeEnum.count_previews; j++) {
                    linksList.add(themeEnum.preview_link + Consts.PREVIEW_FILE_NAME + j + ".jpg");
                }
                String[] links = linksList.toArray(new String[linksList.size()]);

                // Running Activity
                Intent showBitmapIntent = new Intent(rootView.getContext(), ScreenSlideActivity.class);
                showBitmapIntent.putExtra("linksArray", links);
                showBitmapIntent.putExtra("startImage", i);
                rootView.getContext().startActivity(showBitmapIntent);
            }

        };
    }

    private View.OnClickListener downloadButtonOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Sends a broadcast asking for an ad before the download check runs. Any
                    // failure to send is only logged, so the download still proceeds.
                    Intent showAdIntent = new Intent("show_ad_action");
                    showAdIntent.putExtra("show_ad_tag", "show_ad_download_click");
                    rootView.getContext().sendBroadcast(showAdIntent);
                } catch (Exception e) {
                    Log.e("downloadButtom OnClick", e.getMessage());
                }
                // Theme file object
                File themeFile = new File(FileUtils.getThemesFolderFullPath() + themeEnum.title + ".hwt");
                if (!themeFile.exists()) {
                    runDownload(rootView.getContext(), themeEnum.download_link, themeEnum.title);
                    // The counter only increases when a download is actually enqueued. The
                    // request blocks, so it runs on a worker thread.
                    final int themeId = themeEnum.id;
                    new Thread(new Runnable() {
                        @Override
                        public void run() { Utils.downloadCounter(themeId); }
                    }).start();
                    Toast.makeText(rootView.getContext(), rootView.getContext().getString(R.string.downloading_theme_started, themeEnum.title), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(rootView.getContext(), R.string.theme_exist, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * Runs a follow request; a "0" reply sends an unfollow request, so repeated taps toggle the
     * follow state. Nothing is shown unless a request replies "1".
     */
    private View.OnClickListener followButtonOnClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UserData.userIsConnected) {
                    // The requests block, so they run on a worker thread; each toast is posted
                    // back through the cell view.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String setFollowResult = NetworkHelper.sendRequestInRsa("http://api.example/projects/hwtf/info/v2/contentProvider.php", "user_info", NetworkHelper.getSetFollowThemeMapParams(UserData.userEmail, themeEnum.id));
                            // "1" means the follow succeeded. A "0" triggers an unfollow request instead,
                            // so the button toggles. Any other reply, or none, shows nothing.
                            if ("1".equals(setFollowResult)) {
                                rootView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(rootView.getContext(), R.string.theme_is_followed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else if ("0".equals(setFollowResult)) {
                                // Action unfollow theme
                                if ("1".equals(NetworkHelper.sendRequestInRsa("http://api.example/projects/hwtf/info/v2/contentProvider.php", "user_info",
                                        NetworkHelper.getUnsetFollowThemeMapParams(UserData.userEmail, themeEnum.id)))) {
                                    rootView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(rootView.getContext(), R.string.theme_is_unfollowed, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }).start();
                }
            }
        };
    }

    /**
     * Copies the normalized download link to the clipboard. Returning true consumes the long
     * press, so the ordinary click, and with it the download, does not also fire.
     */
    private View.OnLongClickListener downloadButtonOnLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Copying download link
                (((ClipboardManager)
                        rootView.getContext().getSystemService(Context.CLIPBOARD_SERVICE)))
                        .setPrimaryClip(ClipData.newPlainText("",
                                Utils.fixUrl(themeEnum.download_link)));
                Toast.makeText(rootView.getContext(), R.string.link_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                return true;
            }
        };
    }

    /**
     * Enqueues the download to the themes folder as "<title>.hwt" and registers a receiver for
     * completion broadcasts on the given context. The id captured from enqueue ties the receiver
     * to this one request.
     */
    private void runDownload(final Context context, String link, final String title) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Utils.fixUrl(link)));
        request.setTitle(title).setVisibleInDownloadsUi(true).
                setDestinationUri(Uri.fromFile(new File(FileUtils.getThemesFolderFullPath() + title + ".hwt")));
        final long downloadId = downloadManager.enqueue(request);
        // The receiver compares download ids, so it reacts only to this download's completion
        // broadcast. It then unregisters itself.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(final Context ctx, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                try {
                    // The toast is posted through the cell view so that it runs on the UI thread,
                    // as the completion broadcast is handled in onReceive.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, ctx.getString(R.string.download_theme_complete_format, title), Toast.LENGTH_SHORT).show();
                        }
                    });

                    showNotificationDownloadComplete(ctx, title);
                    // Unregistering comes after the toast and notification. If either throws, the
                    // catch logs the error and the receiver stays registered.
                    ctx.unregisterReceiver(this);
                } catch (Exception e) {
                    Log.e("downloadWallpaper", e.getMessage());
                }
            }
        };
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * A null context means nothing is shown. Tapping the notification opens MainActivity with the
     * theme-manager action.
     */
    private void showNotificationDownloadComplete(Context context, String title) {
        if (context != null) {
            // Unique request code for the pending intent
            int id = (int) System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_downloads)
                    .setContentTitle(context.getString(R.string.notification_download_title, title))
                    .setContentText(context.getString(R.string.notification_download_content));

            Intent notifyIntent = new Intent(context, MainActivity.class);
            notifyIntent.setAction(Consts.OPEN_THEME_MANAGER_ACTION);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack and
            // removes activities above it, rather than starting another copy.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                    context,
                    id,
                    notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.setContentIntent(notifyPendingIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = builder.build();
            // Assigning instead of OR-ing leaves auto-cancel as the only flag, so a tap dismisses
            // the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Every completion uses the same notification id, so a later finished download
            // replaces the previous notification rather than adding another.
            manager.notify(Consts.NOTIFICATION_THEME_MANAGER, notification);
        }
    }

    /**
     * Plays an animation resource on the view and runs optional callbacks at start and end.
     * Callback exceptions are only printed, and the animation is cleared at the end, before onEnd
     * runs.
     */
    private void callAnimation(final View view, int animResInt, final Callable onStart, final Callable onEnd) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animResInt);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                if (onStart != null) {
                    try {
                        onStart.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                view.clearAnimation();
                if (onEnd != null) {
                    try {
                        onEnd.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Always requests preview number 0, e.g. preview_link followed by TUMBNAIL_FILE_NAME, "0" and
     * ".jpg".
     */
    @NonNull
    private String getThumbnailUrl(ThemeEnum theme) {
        return theme.preview_link + Consts.TUMBNAIL_FILE_NAME + 0 + ".jpg";
    }

    /**
     * Cancels the pending thumbnail request so a late result cannot land in a reused cell, and
     * marks the cell as no longer loaded.
     */
    public void recycle() {
        GlideApp.with(tumbnailPreviewImageView).clear(tumbnailTarget);
        loadTumbnailPerviewDone = false;
    }

    public boolean isLoadDone() {
        return loadTumbnailPerviewDone;
    }

    public boolean isMainSaidInitDone() {
        return mainSaidInitDone;
    }
}
