/*
 * Shows one theme as a card or linear row that loads its thumbnail on demand, slides over to a
 * strip of screenshots, opens a bottom sheet of details with a follow toggle, and downloads the
 * theme file through DownloadManager. A caller builds the item with a ThemeEnum, either in the
 * constructor or through setThemeEnum, then calls loadTheme to bind views, fill the text and fetch
 * the thumbnail, and later unloadTheme to hide it and drop the image. The isLoaded and inUpdate
 * flags stop these two from repeating or overlapping. Network calls and inflation run on plain
 * worker threads, while view changes are posted back to the UI thread. The card and the screenshot
 * strip trade places through paired slide animations, and screenshootsIsOpen records which one is
 * showing.
 */
package com.zenveza.gmanrainy.emuithemestore.views;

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
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zenveza.gmanrainy.emuithemestore.activity.MainActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.ScreenSlideActivity;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;
import com.zenveza.gmanrainy.emuithemestore.listeners.OnSwipeTouchListener;
import com.zenveza.gmanrainy.emuithemestore.utils.GlideApp;
import com.zenveza.gmanrainy.emuithemestore.utils.NetworkHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeItem extends CardView{
    /**
     * A static final flag, so any check against it is a compile-time constant.
     */
    static class Config{
        public static final boolean USE_DISPOSE_VIEWS = false;
    }

    /**
     * Log tag used when text data is loaded into the card.
     */
    final String                TAG = "ThemeCardView";

    private Context context;
    private View root;

    /**
     * Source of every title, link, id and count the item shows; it must be set before loadTheme or
     * any listener runs, since they read it without a null check.
     */
    private ThemeEnum theme_enum;

    /**
     * Login state and email given at construction; the follow toggle in the bottom sheet only
     * sends a request when this is true.
     */
    private boolean userIsConnected = false;
    private String userEmail;

    /**
     * isLoaded marks a shown thumbnail and text; screenshootsIsOpen is true while the screenshot
     * strip has replaced the main card layout.
     */
    private boolean isLoaded = false;
    private boolean screenshootsIsOpen = false;

    //Card views
    private ImageView cardview_tumbnile_imageview;
    private LinearLayout cardview_main_linearlayout;
    private TextView cardview_title_textview;
    private TextView cardview_version_textview;
    private TextView cardview_emui_version_textview;
    private ImageView cardview_button_download_imageview;
    private ConstraintLayout cardview_main_constraintlayout;
    private TextView cardview_author_textview;
    private HorizontalScrollView screenshots_hscrollview;
    private LinearLayout screenshots_linearlayout;
    private ImageView cardview_button_back_imageview;
    private Animation translate_right_animation;
    private Animation translate_right_to_left_animation;
    private Animation translate_left_animation;
    private Animation translate_left_to_right_animation;
    private Animation download_animation;

    /**
     * Fade-in used the first time the main linear layout becomes visible after a load; it is
     * cached once loaded.
     */
    private Animation alpha_show_theme_card_animation;

    //BottomsheetDialog
    private LayoutInflater bottom_sheet_inflater;
    private View bottom_sheet_view;
    private BottomSheetDialog bottom_sheet_dialog;
    private BottomSheetBehavior bottom_sheet_behavior;
    private ImageView bottom_sheet_like_imageview;
    private TextView bottom_sheet_upload_date_textview;
    private TextView bottom_sheet_designer_textview;
    private TextView bottom_sheet_downloads_count_textview;

    /**
     * Set while loadTheme or unloadTheme is running so that a second call in that window does
     * nothing.
     */
    private boolean inUpdate = false;

    /**
     * Starts true and is set back to true only by disposeViews, so loadTheme treats the views as
     * needing lookup on each load that passes its guards.
     */
    private boolean viewsIsDisposed = true;

    /**
     * Builds an empty item that stays hidden until loadTheme shows it; p_linear picks the row
     * layout over the card layout, and the theme must be given later through setThemeEnum.
     */
    public ThemeItem(@NonNull Context context , boolean p_linear, boolean p_user_conn, String p_user_email) {
        super(context);
        this.context = context;
        userIsConnected = p_user_conn;
        userEmail = p_user_email;
        // Both layouts are inflated straight into this view through the shared ViewInflater
        // inflater, with attach set to true.
        if (p_linear) root = ViewInflater.inflater.inflate(R.layout.linearlayout_theme_item, this, true);
        else root = ViewInflater.inflater.inflate(R.layout.cardview_theme_item, this,true);
        root.setVisibility(INVISIBLE);
    }

    /**
     * Builds an item with its theme already set and tags the root with its list position. Unlike
     * the other constructors, it leaves the root's visibility untouched.
     */
    public ThemeItem(@NonNull Context context, int pos, boolean p_linear, boolean p_user_conn, String p_user_email, ThemeEnum theme) {
        super(context);
        this.context = context;
        userIsConnected = p_user_conn;
        userEmail = p_user_email;
        setThemeEnum(theme);
        if (p_linear) root = ViewInflater.inflater.inflate(R.layout.linearlayout_theme_item, this, true);
        else root = ViewInflater.inflater.inflate(R.layout.cardview_theme_item, this,true);
        // Resolves to the int overload below, so the position goes on the root view, not on this
        // card.
        setTag(pos);
    }

    /**
     * Builds an item sized to its parent: the width is the parent's measured width and the height
     * is 260 dp converted to pixels, and it is visible at once.
     */
    public ThemeItem(@NonNull Context context, @NonNull ViewGroup parent, boolean p_linear, boolean p_user_conn, String p_user_email) {
        super(context);
        this.context = context;
        userIsConnected = p_user_conn;
        userEmail = p_user_email;
        if (p_linear)root = ViewInflater.inflater.inflate(R.layout.linearlayout_theme_item, this, true);
        else root = LayoutInflater.from(context).inflate(R.layout.cardview_theme_item, this, true);
        // getMeasuredWidth is only set after the parent has been measured; before that it returns
        // 0.
        root.setLayoutParams(new LinearLayout.LayoutParams(parent.getMeasuredWidth(), Utils.dpToPx(context, 260)));
        root.setVisibility(VISIBLE);
    }

    /**
     * Looks up every card view from the inflated root and attaches the click, long-click and back
     * listeners. It must run before any method that touches these fields.
     */
    private void initializeViews(){
        cardview_tumbnile_imageview = root.findViewById(R.id.cardview_tumbnile_imageview);
        cardview_main_linearlayout = root.findViewById(R.id.cardview_main_linearlayout);
        cardview_title_textview = root.findViewById(R.id.cardview_title_textview);
        cardview_version_textview = root.findViewById(R.id.cardview_version_textview);
        cardview_emui_version_textview = root.findViewById(R.id.cardview_emui_version_textview);
        cardview_button_download_imageview = root.findViewById(R.id.cardview_button_download_imageview);
        cardview_main_constraintlayout = root.findViewById(R.id.cardview_main_constraintlayout);
        cardview_author_textview = root.findViewById(R.id.cardview_author_textview);
        screenshots_hscrollview = root.findViewById(R.id.screenshots_hscrollview);
        screenshots_linearlayout = root.findViewById(R.id.screenshots_linearlayout);
        cardview_button_back_imageview = root.findViewById(R.id.cardview_button_back_imageview);
        cardview_button_download_imageview.setOnLongClickListener(download_button_onLongClickListener());
        cardview_button_download_imageview.setOnClickListener(download_button_onClickListener());
        cardview_tumbnile_imageview.setOnClickListener(tumbnile_image_onClick());
        cardview_button_back_imageview.setOnClickListener(button_back_onClick());
        cardview_main_constraintlayout.setOnLongClickListener(cardview_main_constraintlayout_onLongClick());
    }

    /**
     * Detaches the listeners, clears the text and drops the view references, then marks the views
     * as disposed so loadTheme will look them up again. The guard makes a second call do nothing.
     */
    private void disposeViews(){
        if (!this.viewsIsDisposed){
            Log.i("disposeViews", "dispose all views");
            cardview_button_download_imageview.setOnLongClickListener(null);
            cardview_button_download_imageview.setOnClickListener(null);
            cardview_tumbnile_imageview.setOnClickListener(null);
            cardview_button_back_imageview.setOnClickListener(null);
            cardview_main_constraintlayout.setOnLongClickListener(null);

            cardview_title_textview.setText(null);
            cardview_emui_version_textview.setText(null);
            cardview_author_textview.setText(null);

            cardview_tumbnile_imageview = null;
            cardview_main_linearlayout = null;
            cardview_title_textview = null;
            cardview_version_textview = null;
            cardview_emui_version_textview = null;
            cardview_button_download_imageview = null;
            cardview_main_constraintlayout = null;
            cardview_author_textview = null;
            screenshots_linearlayout = null;
            screenshots_hscrollview = null;
            cardview_button_back_imageview = null;
            this.viewsIsDisposed = true;
        }
    }

    /**
     * The long press lazily builds one bottom sheet per item and keeps it in fields, so later
     * presses reuse the inflated view, dialog and behavior and only refresh the listener and the
     * text.
     */
    private View.OnLongClickListener cardview_main_constraintlayout_onLongClick(){
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (bottom_sheet_inflater == null) bottom_sheet_inflater = LayoutInflater.from(getContext());
                if (bottom_sheet_view == null) bottom_sheet_view = bottom_sheet_inflater.inflate(R.layout.alert_theme_info, null);
                if (bottom_sheet_dialog == null) {
                    bottom_sheet_dialog = new BottomSheetDialog(getContext());
                    bottom_sheet_dialog.setContentView(bottom_sheet_view);
                }
                if (bottom_sheet_upload_date_textview == null) bottom_sheet_upload_date_textview = bottom_sheet_view.findViewById(R.id.bottom_sheet_upload_date_textview);
                if (bottom_sheet_designer_textview == null) bottom_sheet_designer_textview = bottom_sheet_view.findViewById(R.id.bottom_sheet_designer_textview);
                if (bottom_sheet_downloads_count_textview == null)bottom_sheet_downloads_count_textview = bottom_sheet_view.findViewById(R.id.bottom_sheet_downloads_count_textview);
                if (bottom_sheet_like_imageview == null) bottom_sheet_like_imageview = bottom_sheet_view.findViewById(R.id.bottom_sheet_like_imageview);
                // The sheet's parent only exists after setContentView, so the behavior is taken
                // from it after the dialog is built and is expanded once.
                if (bottom_sheet_behavior == null) {
                    bottom_sheet_behavior = BottomSheetBehavior.from((View) bottom_sheet_view.getParent());
                    bottom_sheet_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                // The like listener is replaced on each long press; only the newest one is
                // attached.
                bottom_sheet_like_imageview.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userIsConnected) {
                            // The requests block, so they run on a worker thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String sendedFollowTheme = NetworkHelper.sendRequestInRsa("http://store.example/projects/hwtf/info/v2/contentProvider.php", "user_info", NetworkHelper.getSetFollowThemeMapParams(userEmail, theme_enum.id));
                                    Log.i("bottom_sheet_like", "Response : " + sendedFollowTheme);
                                    // Server protocol as the code reads it: "1" means the follow
                                    // was saved, "0" means the theme was already followed, so an
                                    // unfollow is sent, and its own "1" confirms the unfollow. Any
                                    // other reply, or a second reply that is not "1", shows
                                    // nothing.
                                    if ("1".equals(sendedFollowTheme)) {
                                        // Toasts are posted back to the UI thread because this
                                        // block runs on the worker thread.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "Theme is followed", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }else if ("0".equals(sendedFollowTheme)) {
                                        // Already followed: toggle to unfollow
                                        sendedFollowTheme = NetworkHelper.sendRequestInRsa("http://store.example/projects/hwtf/info/v2/contentProvider.php", "user_info", NetworkHelper.getUnsetFollowThemeMapParams(userEmail, theme_enum.id));
                                        if ("1".equals(sendedFollowTheme)){
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, "Theme is unfollowed", Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }
                            }).start();
                        } else Log.i("bottom_sheet_like", "user is not connected");
                    }
                });
                // The dialog is shown first and its text filled afterwards; both run on the UI
                // thread during the same long press.
                bottom_sheet_dialog.show();
                bottom_sheet_upload_date_textview.setText(context.getString(R.string.upload_date_format, theme_enum.upload_date));
                bottom_sheet_designer_textview.setText(context.getString(R.string.designer_format, theme_enum.designer));
                bottom_sheet_downloads_count_textview.setText(theme_enum.downloads);
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        };
    }

    /**
     * Slides the screenshot strip out to the left, then brings the main card layout back in from
     * the right and empties the strip.
     */
    private View.OnClickListener button_back_onClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (translate_left_animation == null)
                    translate_left_animation = AnimationUtils.loadAnimation(context, R.anim.cardview_translate_swipe_left_preview);
                translate_left_animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        screenshots_hscrollview.setVisibility(View.GONE);
                        if (translate_right_to_left_animation == null)
                            translate_right_to_left_animation = AnimationUtils.loadAnimation(context, R.anim.cardview_translate_swipe_right_to_left);
                        cardview_main_constraintlayout.startAnimation(translate_right_to_left_animation);
                        cardview_main_constraintlayout.setVisibility(View.VISIBLE);
                        // Keeps the strip's first child and removes the rest; with 5 children it
                        // calls removeViews(1, 4), leaving only the view at index 0 that the
                        // layout itself supplies.
                        screenshots_linearlayout.removeViews(1, screenshots_linearlayout.getChildCount() - 1);
                        screenshootsIsOpen = false;
                        // Setting the animation to null makes the next tap load a fresh Animation
                        // with a new listener and no leftover state.
                        translate_left_animation = null;
                        System.gc();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                screenshots_hscrollview.startAnimation(translate_left_animation);
            }
        };
    }

    /**
     * Slides the main card out to the right while the screenshots start loading, then slides the
     * strip in from the left and marks it open.
     */
    private View.OnClickListener tumbnile_image_onClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (translate_right_animation == null)
                    translate_right_animation = AnimationUtils.loadAnimation(context, R.anim.cardview_translate_swipe_right_preview);
                if (translate_left_to_right_animation == null)
                    translate_left_to_right_animation = AnimationUtils.loadAnimation(context, R.anim.cardview_translate_swipe_left_to_right);
                translate_right_animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The previews are fetched at the start of the slide so the images can
                        // arrive while the card is still moving.
                        loadThemePreviews();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cardview_main_constraintlayout.setVisibility(View.GONE);
                        // This listener only clears the field when the slide-in ends, so the next
                        // open loads the animation again.
                        translate_left_to_right_animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) { }

                            @Override
                            public void onAnimationEnd(Animation animation) { translate_left_to_right_animation = null; }

                            @Override
                            public void onAnimationRepeat(Animation animation) { }
                        });
                        screenshots_hscrollview.startAnimation(translate_left_to_right_animation);
                        screenshots_hscrollview.setVisibility(View.VISIBLE);
                        screenshootsIsOpen = true;
                        translate_right_animation = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                cardview_main_constraintlayout.startAnimation(translate_right_animation);
            }
        };
    }

    /**
     * Same open sequence as the thumbnail tap, triggered by a right swipe; the other swipe
     * directions do nothing.
     */
    private View.OnTouchListener tumbnile_image_onTouch(){
        return new OnSwipeTouchListener(context) {
            @Override
            public void onSwipeTop() { }

            @Override
            public void onSwipeRight() {
                if (translate_right_animation == null)
                    translate_right_animation = AnimationUtils.loadAnimation(context, R.anim.cardview_translate_swipe_right_preview);
                if (translate_left_to_right_animation == null)
                    translate_left_to_right_animation = AnimationUtils.loadAnimation(context, R.anim.cardview_translate_swipe_left_to_right);
                translate_right_animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        loadThemePreviews();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cardview_main_constraintlayout.setVisibility(View.GONE);
                        translate_left_to_right_animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) { }

                            @Override
                            public void onAnimationEnd(Animation animation) { translate_left_to_right_animation = null; }

                            @Override
                            public void onAnimationRepeat(Animation animation) { }
                        });
                        screenshots_hscrollview.startAnimation(translate_left_to_right_animation);
                        screenshots_hscrollview.setVisibility(View.VISIBLE);
                        screenshootsIsOpen = true;
                        translate_right_animation = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                cardview_main_constraintlayout.startAnimation(translate_right_animation);
            }

            @Override
            public void onSwipeLeft() { }

            @Override
            public void onSwipeBottom() { }
        };
    }

    /**
     * A long press on the download button copies the theme's fixed-up download URL to the
     * clipboard with an empty label.
     */
    private View.OnLongClickListener download_button_onLongClickListener(){
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE)).
                                setPrimaryClip(ClipData.newPlainText("", Utils.fixUrl(theme_enum.download_link)));
                        Toast.makeText(context, R.string.link_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    }
                });
                // Consuming the long press stops the normal download click from also firing.
                return true;
            }
        };
    }

    /**
     * A tap plays the download animation; when it starts, an ad broadcast is sent and the download
     * runs unless the theme file already exists.
     */
    private OnClickListener download_button_onClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (download_animation == null)
                    download_animation = AnimationUtils.loadAnimation(context, R.anim.cardview_translate_download_action);
                download_animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        try {
                            // The broadcast carries only an action and a tag string, and any
                            // exception from sending it is logged so the download still goes
                            // ahead.
                            Intent i = new Intent("show_ad_action");
                            i.putExtra("show_ad_tag", "show_ad_download_click");
                            context.sendBroadcast(i);
                        }catch (Exception e){
                            Log.e("download_button", e.getMessage());
                        }
                        // This is the same path that runDownload writes to: external path, then
                        // HWTHEMES_FOLDER, then the sanitised title plus ".hwt". A title of "A/B"
                        // checks for "A_B.hwt".
                        File theme_file = new File(Utils.getExternalPath() + File.separator + Consts.HWTHEMES_FOLDER + File.separator + themeFileName(theme_enum.title) + ".hwt");
                        if (!theme_file.exists()){
                            runDownload(context, theme_enum.download_link, theme_enum.title);
                            // The download counter is a blocking call, so it runs on its own
                            // thread, and any failure is ignored so it never affects the download.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        Utils.downloadCounter(theme_enum.id);
                                    }catch (Exception e){}
                                }
                            }).start();
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, String.format(context.getString(R.string.downloading_theme_started), theme_enum.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }else Toast.makeText(context, R.string.theme_exist, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) { download_animation = null; }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // The animation runs on the whole root, so the entire card moves when the user
                // taps download.
                root.startAnimation(download_animation);
            }
        };
    }

    /**
     * Returns this, so the theme can be set in a chain on a newly built item.
     */
    public ThemeItem setThemeEnum(ThemeEnum p_theme_enum){
        this.theme_enum = p_theme_enum;
        return this;
    }

    /**
     * Posts the theme's title, version, EMUI version and author into the card's text views; it
     * does nothing if no theme is set. initializeViews must have run first.
     */
    private void loadDataFormThemeEnum(){
        if (theme_enum != null){
            Log.i(TAG, "LoadData");
            post(new Runnable() {
                @Override
                public void run() {
                    cardview_title_textview.setText(theme_enum.title);
                    cardview_version_textview.setText(theme_enum.version);
                    cardview_emui_version_textview.setText(theme_enum.emui_version);
                    cardview_author_textview.setText(theme_enum.author);
                }
            });
        }
    }

    /**
     * Closes the screenshot strip at once, with no animation, and empties it the same way as the
     * back button; the work is posted to the root so it can be called from any thread.
     */
    private void closePreview(){
        root.post(new Runnable() {
            @Override
            public void run() {
                screenshots_hscrollview.setVisibility(View.GONE);
                cardview_main_constraintlayout.setVisibility(View.VISIBLE);
                screenshots_linearlayout.removeViews(1, screenshots_linearlayout.getChildCount() - 1);
                screenshootsIsOpen = false;
            }
        });
    }

    /**
     * An overload of View.setTag taking an int; it tags the root view, not this card.
     */
    public void setTag(int p_position){
        root.setTag(p_position);
    }

    /**
     * Shows the item once. Both flags guard it, so a call while it is already loaded or still
     * loading does nothing. The visibility change and the Glide thumbnail load are posted to the
     * UI thread from a worker thread.
     */
    public void loadTheme(){
        if (!isLoaded) {
            if (!inUpdate) {
                inUpdate = true;
                if (viewsIsDisposed){
                    initializeViews();
                    loadDataFormThemeEnum();
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    root.setVisibility(View.VISIBLE);
                                    // The first thumbnail is the preview link plus
                                    // "tumbnail_0.jpg". It is cached on disk at every stage and
                                    // sized to 169 by 300 before being set on the thumbnail view.
                                    GlideApp.with(context).load(theme_enum.preview_link + "tumbnail_0" + ".jpg")
                                            .diskCacheStrategy(DiskCacheStrategy.ALL).override(169, 300)
                                            .into(new SimpleTarget<Drawable>() {
                                                @Override
                                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                                    cardview_tumbnile_imageview.setImageDrawable(resource);
                                                }
                                            });
                                }
                            });
                            // The main layout is only invisible on the first load or after
                            // unloadTheme, so only then does it fade in; its visibility is set
                            // after the fade ends.
                            if (cardview_main_linearlayout.getVisibility() == INVISIBLE) {
                                if (alpha_show_theme_card_animation == null)
                                    alpha_show_theme_card_animation = AnimationUtils.loadAnimation(getContext(), R.anim.cardview_aphpa_show_theme_card);
                                alpha_show_theme_card_animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        cardview_main_linearlayout.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                cardview_main_linearlayout.setVisibility(VISIBLE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                cardview_main_linearlayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardview_main_linearlayout.startAnimation(alpha_show_theme_card_animation);
                                    }
                                });
                            }
                            // Both flags are reset on the worker thread, possibly before the
                            // posted UI work has run. An exception clears only inUpdate, so the
                            // next call tries the load again.
                            isLoaded = true;
                            inUpdate = false;
                        }catch (Exception e){ inUpdate = false; Log.e("loadTheme", String.valueOf(e)); }
                    }
                }).start();
            }
        }
    }

    /**
     * Hides the item and releases its thumbnail through Glide. It also closes the screenshot strip
     * if it is open, so a later load starts from the main card.
     */
    public void unloadTheme(){
        if (isLoaded) {
            if (!inUpdate) {
                inUpdate = true;
                post(new Runnable() {
                    @Override
                    public void run() {
                        root.setVisibility(View.INVISIBLE);
                        GlideApp.with(getContext()).clear(cardview_tumbnile_imageview);
                        cardview_tumbnile_imageview.setImageDrawable(null);
                        // Making the main layout invisible again lets the next loadTheme play its
                        // fade-in.
                        cardview_main_linearlayout.setVisibility(View.INVISIBLE);
                    }
                });
                if (screenshootsIsOpen) {
                    closePreview();
                }
                // The flags are reset as soon as the UI work is queued, not when it actually runs.
                isLoaded = false;
                inUpdate = false;
            }
        }
    }

    /**
     * Overrides View.getId, so asking this view for its id returns the theme's id, not a view
     * resource id; it needs theme_enum to be set.
     */
    public int getId(){ return theme_enum.id; }

    public boolean isLoaded(){
        return this.isLoaded;
    }

    /**
     * On a worker thread, inflates one thumbnail ImageView per screenshot link and gives it a
     * click handler carrying its index. It posts each Glide load and addView to the UI thread, so
     * the images are added in link order.
     */
    private void loadThemePreviews(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> bitmaps_link_list = theme_enum.getBitmapsLinks();
                for (int i = 0; i < bitmaps_link_list.size(); i++) {
                    try {
                        ImageView imageView = (ImageView) LayoutInflater.from(ThemeItem.this.getContext()).inflate(R.layout.theme_screenshoots_tumbnail, null);
                        imageView.setOnClickListener(compressed_image_onClick(bitmaps_link_list.get(i), i));
                        // The loop index is copied to a final local so the posted Runnable can use
                        // it.
                        final int finalI = i;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(imageView).load(bitmaps_link_list.get(finalI)).into(imageView);
                                screenshots_linearlayout.addView(imageView);
                                // Each image takes its natural width and the strip's own layout
                                // height, so all screenshots line up at the same height.
                                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, screenshots_linearlayout.getLayoutParams().height));
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("load_theme_previews", e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Opens ScreenSlideActivity at the tapped screenshot. The list of images is rebuilt from
     * count_previews, so with 3 previews it holds PREVIEW_FILE_NAME plus "0.jpg", "1.jpg" and
     * "2.jpg", and startImage says which one to show first.
     */
    private View.OnClickListener compressed_image_onClick(final String link, final int position){
        return new OnClickListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public void onClick(View v) {
                List<String> links = new ArrayList<>();
                for (int i = 0; i < theme_enum.count_previews; i++){
                    Log.i("compressed_image", "add " + (theme_enum.preview_link + Consts.PREVIEW_FILE_NAME + i + ".jpg"));
                    links.add(theme_enum.preview_link + Consts.PREVIEW_FILE_NAME + i + ".jpg");
                }
                String[] links_array = links.toArray(new String[links.size()]);
                Intent i = new Intent(context, ScreenSlideActivity.class);
                i.putExtra("linksArray", links_array);
                i.putExtra("startImage", position);
                context.startActivity(i);
            }
        };
    }

    /**
     * Queues the theme in DownloadManager, saving to the same .hwt path the download button
     * checks, and registers a receiver on the given context to announce when it finishes.
     */
    public void runDownload(Context context, final String e_download_link, final String e_title){
        String vurl = Utils.fixUrl(e_download_link);
        DownloadManager downloadmanager = (DownloadManager) context.
                getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(vurl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(e_title)
                .setVisibleInDownloadsUi(true)
                .setDestinationUri(Uri.fromFile(new File(Utils.getExternalPath() + File.separator + Consts.HWTHEMES_FOLDER + File.separator + themeFileName(e_title) + ".hwt")));
        // The id returned by enqueue is how the receiver tells this download apart from the
        // others.
        final long download_id = downloadmanager.enqueue(request);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, so events for
                // other ids return at once.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != download_id) return;
                try {
                    Toast.makeText(context, context.getString(R.string.download_theme_complete_format, e_title), Toast.LENGTH_SHORT).show();
                    showNotificationDownloadComplete(context, e_title);
                    // The receiver removes itself only after the toast and the notification
                    // succeed, since all three lines share one try block.
                    context.unregisterReceiver(this);
                } catch (Exception e) {
                    Log.e("downloadWallpaper", e.getMessage());
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Replaces forward and back slashes with underscores so a title cannot add folders to the
     * path; "Dark\Blue/2" becomes "Dark_Blue_2". A null title gives "null" through String.valueOf.
     */
    private static String themeFileName(String title) {
        return String.valueOf(title).replace('/', '_').replace('\\', '_');
    }

    /**
     * Posts a notification that opens MainActivity with the theme manager action; it does nothing
     * when the context is null.
     */
    public void showNotificationDownloadComplete(Context context, final String file_title) {
        if (context != null) {
            // The current time, cast to int, serves as the PendingIntent request code, so each
            // notification gets its own PendingIntent and does not update an earlier one.
            int notification_id = (int) System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_downloads)
                    .setContentTitle(String.format(context.getString(R.string.notification_download_title), file_title))
                    .setContentText(context.getString(R.string.notification_download_content));

            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setAction(Consts.OPEN_THEME_MANAGER_ACTION);
            // SINGLE_TOP together with CLEAR_TOP reuses a MainActivity already running at the top,
            // passing it the intent, and does not start a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, notification_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            notification = builder.build();
            // The flags field is replaced outright, not combined, so the notification goes away
            // when tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // Every notification uses the same constant id, so a new download notice replaces the
            // one before it and they do not stack.
            nm.notify(Consts.NOTIFICATION_THEME_MANAGER, notification);
        }
    }
}
