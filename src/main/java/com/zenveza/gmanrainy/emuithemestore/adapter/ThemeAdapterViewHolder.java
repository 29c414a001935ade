/*
 * Drives one theme card in a RecyclerView: it finds its views lazily, binds a ThemeEnum to them,
 * swaps the card for a strip of screenshots, shows a bottom sheet of details, and queues theme
 * downloads through DownloadManager. The adapter must call mainSaidInit before loadFromThemeEnum,
 * since binding writes into the views that init looks up, and should call recycle before the
 * holder is bound to another theme. The preview strip and the bottom sheet are set up only on
 * first use, from the click handlers. Network calls and screenshot inflation run on worker threads
 * and hand UI changes back through post on a view. The screenshotsIsOpenned flag is shared by the
 * open, back and recycle paths to keep the card and the strip from both showing.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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

public class ThemeAdapterViewHolder extends RecyclerView.ViewHolder {

    private LinearLayout screenshotsLinearLayout;
    private HorizontalScrollView screenshotsHscrollview;
    private ConstraintLayout mainConstraintLayout;
    private ImageView previewImageView, buttonBackImageView, downloadButtonImageView;

    private TextView themeTitleTextView;
    private TextView themeVersionTextView;
    private TextView themeEmuiVersionTextView;
    private TextView themeAuthorTextView;
    private TextView themeSizeTextView;
    private ThemeEnum themeEnum;
    private View rootView;
    /**
     * Set by mainSaidInit and read through isMainSaidInitDone, so the adapter can run the view
     * lookups once per holder.
     */
    private boolean mainSaidInitDone = false;
    /**
     * Set by previewSaidInit; the preview click handler checks it so the strip views are looked up
     * only on the first open.
     */
    private boolean previewSaidInitDone = false;
    private boolean themeInfoSaidInitDone = false;
    /**
     * True between loadFromThemeEnum and recycle; it is read only through isLoadDone.
     */
    private boolean loadDone = false;
    /**
     * Set when the strip opens and cleared by the back button or forceCloseScreenshots. Both
     * handlers check it first, so a second tap during an animation does nothing.
     */
    private boolean screenshotsIsOpenned = false;

    private View bottomSheetRootView;
    private BottomSheetDialog bottomSheetDialog;
    private TextView bottomSheetUploadDateTextView;
    private TextView bottomSheetDesignerTextView;
    private TextView bottomSheetDownloadSCountTextView;
    private ImageView bottomSheetLikeImageView;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Kept so recycle can cancel the thumbnail request and a late image does not land on a card
     * that now shows another theme.
     */
    private SimpleTarget<Drawable> previewTarget;

    /**
     * Only keeps the root view. All lookups are deferred to the init methods.
     */
    public ThemeAdapterViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
    }

    /**
     * Wires the card's four listeners. The listeners read themeEnum when they fire, so they act on
     * whichever theme was bound last.
     */
    public void mainSaidInit(){

        mainConstraintLayout = rootView.findViewById(R.id.cardview_main_constraintlayout);
        previewImageView = rootView.findViewById(R.id.cardview_tumbnile_imageview);

        themeTitleTextView = rootView.findViewById(R.id.cardview_title_textview);
        themeVersionTextView = rootView.findViewById(R.id.cardview_version_textview);
        themeEmuiVersionTextView = rootView.findViewById(R.id.cardview_emui_version_textview);
        downloadButtonImageView = rootView.findViewById(R.id.cardview_button_download_imageview);
        themeAuthorTextView = rootView.findViewById(R.id.cardview_author_textview);
        themeSizeTextView = rootView.findViewById(R.id.cardview_size_textview);

        downloadButtonImageView.setOnLongClickListener(downloadButtonOnLongClickListener());
        downloadButtonImageView.setOnClickListener(downloadButtonOnClickListener());
        rootView.setOnLongClickListener(rootViewOnLongClickListener());
        previewImageView.setOnClickListener(previewImageOnClickListener());

        mainSaidInitDone = true;
    }

    public void previewSaidInit(){
        screenshotsHscrollview = rootView.findViewById(R.id.screenshots_hscrollview);
        screenshotsLinearLayout = rootView.findViewById(R.id.screenshots_linearlayout);
        buttonBackImageView = rootView.findViewById(R.id.cardview_button_back_imageview);

        buttonBackImageView.setOnClickListener(buttonBackOnClickListener());
        previewSaidInitDone = true;
    }

    /**
     * The sheet layout is inflated with no parent. After setContentView the dialog has wrapped it
     * in a container, and BottomSheetBehavior.from needs that container, so the order of these
     * steps matters.
     */
    private void themeInfoSaidInit() {
        bottomSheetRootView = LayoutInflater.from(rootView.getContext())
                .inflate(R.layout.alert_theme_info, null);

        bottomSheetUploadDateTextView = bottomSheetRootView.findViewById(R.id.bottom_sheet_upload_date_textview);
        bottomSheetDesignerTextView = bottomSheetRootView.findViewById(R.id.bottom_sheet_designer_textview);
        bottomSheetDownloadSCountTextView = bottomSheetRootView.findViewById(R.id.bottom_sheet_downloads_count_textview);
        bottomSheetLikeImageView = bottomSheetRootView.findViewById(R.id.bottom_sheet_like_imageview);

        bottomSheetDialog = new BottomSheetDialog(rootView.getContext());

        bottomSheetDialog.setContentView(bottomSheetRootView);
        bottomSheetBehavior = BottomSheetBehavior.from((View) bottomSheetRootView.getParent());
        // Makes the sheet open at full height rather than peeking.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        bottomSheetLikeImageView.setOnClickListener(likeOnClickListener());
        themeInfoSaidInitDone = false;
    }



    /**
     * UserData.countShownThemes is shared by all cards. Opens one to four only count up; the fifth
     * resets the count to 0 and shows an ad, so an ad appears on every fifth screenshot opening
     * across the list.
     */
    private void showAdIfNeed() {
        UserData.countShownThemes++;
        if (UserData.countShownThemes == 5){
            UserData.countShownThemes = 0;
            AdMobHelper.show();
        }
    }


    /**
     * Toggles the follow state on the server. It tries to follow first and falls back to unfollow
     * only when the server answers "0".
     */
    private View.OnClickListener likeOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the user is not connected the tap does nothing; showThemeInfo also hides
                // this button in that case.
                if (UserData.userIsConnected) {
                    // The requests block, so they run on a worker thread and each toast is posted
                    // back to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String result = NetworkHelper.sendRequestInRsa(Consts.ETS_CONTENT_PROVIDER,
                                    "user_info", NetworkHelper.getSetFollowThemeMapParams(UserData.userEmail, themeEnum.id));
                            // A reply of "1" means the follow succeeded. A reply of "0" leads to an
                            // unfollow attempt. Any other reply, or none, shows nothing.
                            if ("1".equals(result)) {
                                rootView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(rootView.getContext(), R.string.theme_is_followed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else if ("0".equals(result)) {
                                // Already followed: try to unfollow instead
                                String result2 = NetworkHelper.sendRequestInRsa(Consts.ETS_CONTENT_PROVIDER,
                                        "user_info", NetworkHelper.getUnsetFollowThemeMapParams(UserData.userEmail, themeEnum.id));
                                if ("1".equals(result2)) {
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

    private View.OnClickListener downloadButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Asks some receiver registered for "show_ad_action" to show an ad. Any
                    // failure is only logged, and the download check below still runs.
                    Intent intent = new Intent("show_ad_action");
                    intent.putExtra("show_ad_tag", "show_ad_download_click");
                    rootView.getContext().sendBroadcast(intent);
                } catch (Exception e) {
                    Log.e("downloadButtom OnClick", e.getMessage());
                }
                    // For a title "Dark" this is the themes folder path followed by "Dark.hwt".
                    // This is the same path runDownload gives DownloadManager, so a finished
                    // download is seen here on the next tap and reported as already present.
                    File file = new File(FileUtils.getThemesFolderFullPath()
                            + themeEnum.title + ".hwt");
                    if (!file.exists()) {
                        runDownload(rootView.getContext(), themeEnum.download_link, themeEnum.title);
                        // The counter is bumped when the download is queued, not when it
                        // completes, on a worker thread since the request blocks.
                        final int themeId = themeEnum.id;
                        new Thread(new Runnable() {
                            @Override
                            public void run() { Utils.downloadCounter(themeId); }
                        }).start();
                        Toast.makeText(rootView.getContext(),
                                rootView.getContext().getString(R.string.downloading_theme_started, themeEnum.title),
                                Toast.LENGTH_LONG).show();
                    } else Toast.makeText(rootView.getContext(), R.string.theme_exist, Toast.LENGTH_LONG).show();

            }

        };
    }

    private View.OnLongClickListener downloadButtonOnLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) rootView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The link passes through Utils.fixUrl, the same as in runDownload, so the copied
                // text matches the URL that is downloaded.
                ClipData clip = ClipData.newPlainText("", Utils.fixUrl(themeEnum.download_link));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(rootView.getContext(), R.string.link_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so the plain click listener does not
                // fire as well.
                return true;
            }
        };
    }

    private View.OnLongClickListener rootViewOnLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showThemeInfo();
                // Consumes the long press so no click follows on the card.
                return true;
            }
        };
    }


    private View.OnClickListener previewImageOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (screenshotsIsOpenned) return;
                screenshotsIsOpenned = true;
                // The strip views are looked up on first open. The flag above is set before this,
                // and nothing in between reads the strip.
                if (!isPreviewSaidInitDone()) previewSaidInit();
                showAdIfNeed();
                // At animation start the card is hidden. When its slide ends, the strip is made
                // visible and slides in on its own animation.
                callAnimation(mainConstraintLayout, R.anim.cardview_translate_swipe_right_preview, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        mainConstraintLayout.setVisibility(View.GONE);
                        return null;
                    }
                }, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        screenshotsHscrollview.setVisibility(View.VISIBLE);
                        callAnimation(screenshotsHscrollview, R.anim.cardview_translate_swipe_right_to_left, null, null);
                        return null;
                    }
                });
                // Runs while the animations play; thumbnails are added to the strip as they are
                // posted back.
                loadScreenshots();
            }
        };
    }

    private View.OnClickListener buttonBackOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!screenshotsIsOpenned) return;
                screenshotsIsOpenned = false;
                // Reverses the open sequence. The strip slides out, and only at its end is it
                // hidden, cleared and the card slid back in.
                callAnimation(screenshotsHscrollview, R.anim.cardview_translate_swipe_right_preview, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        return null;
                    }
                }, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        screenshotsHscrollview.setVisibility(View.GONE);
                        // Keeps the child at index 0 and drops every thumbnail added by
                        // loadScreenshots. With 4 children, this removes 3 views starting at index
                        // 1, so the next open does not duplicate images.
                        screenshotsLinearLayout.removeViews(1, screenshotsLinearLayout.getChildCount() - 1);
                        callAnimation(mainConstraintLayout, R.anim.cardview_translate_swipe_right_to_left, new Callable() {
                            @Override
                            public Object call() throws Exception {
                                mainConstraintLayout.setVisibility(View.VISIBLE);
                                return null;
                            }
                        }, null);
                        return null;
                    }
                });
            }
        };
    }

    /**
     * i is the position of the tapped thumbnail in the strip. It becomes the starting page of the
     * full-screen viewer.
     */
    private View.OnClickListener compressed_image_onClick(final int i) {
        return new View.OnClickListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onClick(View view) {
                List<String> imgs = new ArrayList<>();
                // The viewer gets full-size links, one per preview: with count_previews 3 it gets
                // preview_link + PREVIEW_FILE_NAME + "0.jpg" through "2.jpg". These links differ
                // from the thumbnail links in the strip.
                for (int i1 = 0; i1 < themeEnum.count_previews; i1++) {
                    imgs.add(themeEnum.preview_link + Consts.PREVIEW_FILE_NAME + i1 + ".jpg");
                }
                String[] array = imgs.toArray(new String[imgs.size()]);
                Intent intent = new Intent(rootView.getContext(), ScreenSlideActivity.class);
                intent.putExtra("linksArray", array);
                intent.putExtra("startImage", i);
                rootView.getContext().startActivity(intent);
            }
        };

    }

    private void showThemeInfo() {

        // The sheet views are set up here, on a long press on the card, before any of them are
        // used below.
        if (!isThemeInfoSaidInitDone()) themeInfoSaidInit();
        if (UserData.userIsConnected){
            bottomSheetLikeImageView.setVisibility(View.VISIBLE);
        }else {
            bottomSheetLikeImageView.setVisibility(View.GONE);
        }
        // The texts are filled after show; they are set on the same UI turn, so the sheet appears
        // with them.
        bottomSheetDialog.show();
        bottomSheetUploadDateTextView.setText(rootView.getContext().getString(R.string.upload_date_format, themeEnum.upload_date));
        bottomSheetDesignerTextView.setText(rootView.getContext().getString(R.string.designer_format, themeEnum.designer));
        bottomSheetDownloadSCountTextView.setText(themeEnum.downloads);
    }


    /**
     * Enqueues the download into the themes folder under title + ".hwt", then listens for the
     * system's completion broadcast for this one request id.
     */
    private void runDownload(final Context context, String url, final String title) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Utils.fixUrl(url)));
        request.setTitle(title)
                .setVisibleInDownloadsUi(true)
                .setDestinationUri(Uri.fromFile(new File(FileUtils.getThemesFolderFullPath() + title + ".hwt")));
        final long downloadId = downloadManager.enqueue(request);
        // This receiver gets every download-complete broadcast. It acts only on the one for this
        // request and then unregisters itself.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // A broadcast with no id gives -1, which never equals an enqueued id, so other
                // apps' or other cards' downloads are ignored.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                try {
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.download_theme_complete_format, title),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The toast goes through rootView.post; the notification is posted directly.
                    // The receiver then unregisters itself so it does not outlive this download.
                    showNotificationDownloadComplete(context, title);
                    context.unregisterReceiver(this);
                } catch (Exception e) {
                    Log.e("downloadWallpaper", e.getMessage());
                }
            }

        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void showNotificationDownloadComplete(Context context, String themeTitle) {
        if (context != null) {
            // Current time cast to int gives each PendingIntent its own request code, so
            // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification's
            // intent.
            int requestId = (int) System.currentTimeMillis();

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_downloads)
                            .setContentTitle(context.getString(R.string.notification_download_title, themeTitle))
                            .setContentText(context.getString(R.string.notification_download_content));
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Consts.OPEN_THEME_MANAGER_ACTION);
            // With these flags, an existing MainActivity in the task is brought to the front and
            // gets the new intent, rather than a second copy being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(pIntent);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = mBuilder.build();
            // Assigning, not OR-ing, leaves auto-cancel as the only flag, so the notification is
            // dismissed when tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // Every completion uses the same notification id, so a newer completed theme replaces
            // the earlier notification rather than stacking.
            mNotificationManager.notify(Consts.NOTIFICATION_THEME_MANAGER, notification);
        }
    }

    public void loadFromThemeEnum(ThemeEnum themeEnum) {
        this.themeEnum = themeEnum;
        // The request is decoded at 169 by 300 and cached on disk at every stage. The target is
        // stored so recycle can clear it.
        previewTarget = GlideApp.with(previewImageView)
                .load(getThumbnailUrl(themeEnum))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(169, 300)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        previewImageView.setImageDrawable(resource);
                    }
                });

        themeTitleTextView.setText(themeEnum.title);
        themeAuthorTextView.setText(themeEnum.author);
        themeVersionTextView.setText(themeEnum.version);
        themeEmuiVersionTextView.setText(themeEnum.emui_version);
        // Size is integer-divided by 1,000,000: 25,600,000 shows "25MB" and 999,999 shows "0MB".
        // Zero or negative sizes leave the field blank.
        if (themeEnum.size > 0)
            themeSizeTextView.setText((themeEnum.size / (1000 * 1000) + "MB"));
        else themeSizeTextView.setText("");
        // Each bind slides the whole card in from the side.
        callAnimation(rootView, R.anim.cardview_translate_swipe_right_to_left, null, null);
        loadDone = true;
    }


    /**
     * Runs off the UI thread to build one ImageView per screenshot link. Each view is handed to
     * the UI thread through post, so the strip is changed only on the UI thread, in link order.
     */
    private void loadScreenshots() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> bitmaps_link_list = themeEnum.getBitmapsLinks();
                for (int i = 0; i < bitmaps_link_list.size(); i++) {
                    try {
                        // Copied into a final so the posted runnable loads the link for this pass
                        // of the loop.
                        final int index = i;
                        final ImageView imageView = (ImageView) LayoutInflater.from(rootView.getContext()).inflate(R.layout.theme_screenshoots_tumbnail, null);
                        imageView.setOnClickListener(compressed_image_onClick(i));
                        // These params are applied before the post is queued, while the view is not
                        // yet attached. Each thumbnail takes the strip's height and wraps its own
                        // width.
                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                screenshotsLinearLayout.getLayoutParams().height);
                        imageView.setLayoutParams(parms);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        screenshotsLinearLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                // Glide is started inside the post, on the UI thread, just before
                                // the view is added and faded in.
                                Glide.with(imageView)
                                        .load(bitmaps_link_list.get(index))
                                        .into(imageView);

                                screenshotsLinearLayout.addView(imageView);
                                callAnimation(imageView, R.anim.cardview_aphpa_show_theme_card, null, null);
                            }
                        });
                    } catch (Exception e) {
                        // A failure for one screenshot is only logged; the loop goes on with the
                        // next link.
                        Log.e("load_theme_previews", e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Cancels the thumbnail load, blanks the image, and snaps the strip shut with no animation, so
     * a reused holder starts with its card showing.
     */
    public void recycle() {
        GlideApp.with(previewImageView).clear(previewTarget);
        previewImageView.setImageDrawable(null);
        forceCloseScreenshots();
        loadDone = false;
    }

    /**
     * Does the same view changes as the back button, without animations; the strip's first child
     * is kept as there. Any exception is swallowed.
     */
    private void forceCloseScreenshots() {
        if (screenshotsIsOpenned) {
            try {
                screenshotsHscrollview.setVisibility(View.GONE);
                mainConstraintLayout.setVisibility(View.VISIBLE);
                screenshotsLinearLayout.removeViews(1, screenshotsLinearLayout.getChildCount() - 1);
                screenshotsIsOpenned = false;
            } catch (Exception ignored) {
            }
        }
    }

    @NonNull
    private String getThumbnailUrl(ThemeEnum themeEnum) {
        // The card thumbnail is always file tumbnail_0.jpg under the theme's preview_link.
        return themeEnum.preview_link + "tumbnail_0.jpg";
    }

    /**
     * Plays an animation resource on a view. The start callback runs when the animation begins,
     * and the end callback runs after the animation is cleared from the view. Either callback may
     * be null. An exception from a callback is printed and not rethrown, so the animation still
     * completes.
     */
    private void callAnimation(final View view, final int animation_id, final Callable startAnimationVoid, final Callable endAnimationVoid) {

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animation_id);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (startAnimationVoid != null) {
                    try {
                        startAnimationVoid.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaches the finished animation from the view before the end callback changes
                // visibility or starts the next animation.
                view.clearAnimation();
                if (endAnimationVoid != null) {
                    try {
                        endAnimationVoid.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    public boolean isMainSaidInitDone() {
        return mainSaidInitDone;
    }

    public boolean isPreviewSaidInitDone() {
        return previewSaidInitDone;
    }

    public boolean isThemeInfoSaidInitDone() {
        return themeInfoSaidInitDone;
    }

    public boolean isLoadDone() {
        return loadDone;
    }


}
