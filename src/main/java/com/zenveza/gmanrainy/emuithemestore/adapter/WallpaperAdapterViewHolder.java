/*
 * Shows one Pexels wallpaper thumbnail with the photographer's name, and on tap opens a dialog
 * whose four buttons open the wallpaper page or download the original, a screen-sized crop or the
 * square version. loadFromWallpaperEnum must run before any tap, since the click handlers read the
 * stored wallpaperEnum at tap time. It also keeps the Glide target so that recycle can cancel the
 * pending thumbnail and reset the placeholder. Both download handlers broadcast a "show_ad_action"
 * intent before passing the URL and wallpaper id to Utils.downloadWallpaper.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.enums.WallpaperEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.GlideApp;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;
import com.zenveza.gmanrainy.emuithemestore.views.AspectImageView;

import java.util.concurrent.Callable;

public class WallpaperAdapterViewHolder extends RecyclerView.ViewHolder {
    final String TAG = "WallpaperAdapterHolder";
    private Context context;

    private AspectImageView wallpaperImageView;
    private WallpaperEnum wallpaperEnum;
    private TextView titleTextView;
    /**
     * Held so recycle can clear this exact request when the row leaves the screen.
     */
    private SimpleTarget<Drawable> thumbnailTarget;


    public WallpaperAdapterViewHolder(View view) {
        super(view);
        // The portrait handler casts this context to Activity, so the item view must be inflated
        // from an Activity context.
        context = view.getContext();

        wallpaperImageView = itemView.findViewById(R.id.wallpaper_item_imageview);
        titleTextView = itemView.findViewById(R.id.wallpaper_photographer_textview);

        // Set once per holder, but it reads wallpaperEnum when tapped, so the dialog always
        // reflects the most recent bind.
        wallpaperImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View alertView = LayoutInflater.from(context).inflate(R.layout.alert_download_wallpaper, null);
                AlertDialog.Builder emuiStyleDialogBuilder = new AlertDialog.Builder(itemView.getContext());

                // Listeners are built per tap from the current wallpaper's URLs. The portrait
                // button starts from the original source and resizes it in its handler.
                alertView.findViewById(R.id.download_wallpaper_open_pexels_button).setOnClickListener(wallpaperOpenUrlButtonOnClick(wallpaperEnum.url));
                alertView.findViewById(R.id.download_wallpaper_original_button).setOnClickListener(wallpaperDownloadButtonOnClick(wallpaperEnum.src.original));
                alertView.findViewById(R.id.download_wallpaper_portrait_button).setOnClickListener(wallpaperDownloadPortraitButtonOnClick(wallpaperEnum.src.original));
                alertView.findViewById(R.id.download_wallpaper_square_button).setOnClickListener(wallpaperDownloadButtonOnClick(wallpaperEnum.src.square));

                emuiStyleDialogBuilder.setView(alertView);
                AlertDialog alertDialog = emuiStyleDialogBuilder.create();
                // Sets the style whose window animations play as the dialog opens and closes.
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogThemeWithAnimation;
                Window alertWindow = alertDialog.getWindow();
                if (alertWindow != null)
                    alertWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.screenshots_alert_dialog_bg));

                alertDialog.show();
            }
        });
    }

    /**
     * Returns a listener that downloads the given URL as is, passing the wallpaper id as a string.
     */
    private View.OnClickListener wallpaperDownloadButtonOnClick(final String downloadUrl) {
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                /***** Inter Ad Show ******/
                try {
                    // The broadcast is wrapped so that a failure is only logged and the download
                    // below still runs.
                    Intent intent = new Intent("show_ad_action");
                    intent.putExtra("show_ad_tag", "show_ad_download_click");
                    context.sendBroadcast(intent);
                }
                catch (Exception ex){
                    Log.e(TAG, ex.getMessage());
                }
                /***** Inter Ad Show ******/

                Utils.downloadWallpaper(context, downloadUrl, String.valueOf(wallpaperEnum.id));
            }
        };
    }

    private View.OnClickListener wallpaperDownloadPortraitButtonOnClick(final String downloadUrl){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                /***** Inter Ad Show ******/
                try {
                    Intent intent = new Intent("show_ad_action");
                    intent.putExtra("show_ad_tag", "show_ad_download_click");
                    context.sendBroadcast(intent);
                }
                catch (Exception ex){
                    Log.e(TAG, ex.getMessage());
                }
                /***** Inter Ad Show ******/

                Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                Point displaySize = new Point();
                display.getRealSize(displaySize);
                // Swaps the static host for the images host and appends width, height and crop
                // options. For example, a 1080x2340 display gives
                // "?w=1080&h=2340&fit=crop&auto=compress&cs=tinysrgb".
                Utils.downloadWallpaper(context, downloadUrl.replace("static.pexels.com", "images.pexels.com") + String.format("?w=%s&h=%s&fit=crop&auto=compress&cs=tinysrgb", displaySize.x, displaySize.y), String.valueOf(wallpaperEnum.id));
            }
        };
    }

    private View.OnClickListener wallpaperOpenUrlButtonOnClick(final String url) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the page URL lets whatever app handles web links open it.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        };
    }

    public void loadFromWallpaperEnum(WallpaperEnum wallpaperEnum) {
        this.wallpaperEnum = wallpaperEnum;
        // Loads the square source scaled to 256x256, caching both original and resized data on
        // disk, with the loading drawable shown meanwhile. A custom target is used so the image
        // can be set by hand and faded in.
        thumbnailTarget = GlideApp.with(wallpaperImageView)
                .asDrawable()
                .placeholder(R.drawable.ic_pexels_loading)
                .override(256, 256)
                .load(wallpaperEnum.src.square)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        wallpaperImageView.setImageDrawable(resource);
                        callAnimation(wallpaperImageView, R.anim.cardview_aphpa_show_theme_card, null, null);
                    }
                });

        // The name is set at once, independent of whether the thumbnail has arrived.
        titleTextView.setText(wallpaperEnum.photographer);
    }

    public void recycle() {
        // Clearing the stored target cancels an in-flight load, so a late result cannot land in a
        // row now showing another wallpaper.
        GlideApp.with(wallpaperImageView).clear(thumbnailTarget);
        // Restores the placeholder so the reused row shows no stale image before its next load.
        wallpaperImageView.setImageDrawable(wallpaperImageView.getContext().getResources().getDrawable(R.drawable.ic_pexels_loading));
    }

    private void showAd() {
    }

    /**
     * Loads an animation resource and runs optional callbacks when it starts and ends. Any
     * exception a callback throws is printed and swallowed, so the animation continues.
     */
    private void callAnimation(final View view, int animationID, final Callable onStart, final Callable onEnd) {
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), animationID);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (onStart != null) {
                    try {
                        onStart.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaches the finished animation so the view keeps no reference to it.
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
        view.startAnimation(anim);
    }

}
