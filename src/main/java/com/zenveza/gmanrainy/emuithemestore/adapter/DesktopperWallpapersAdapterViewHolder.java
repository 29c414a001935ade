/*
 * Drives one wallpaper tile: it shows a thumbnail and uploader name and offers download choices in
 * a dialog. loadFromWallpaperEnum stores the current entry and starts a Glide thumbnail load into
 * a kept target, and recycle cancels that target. The click listeners are created once in the
 * constructor, but they read the stored entry at click time, so they act on whatever was bound
 * last. Each download sends an ad broadcast and then fetches the full image on a background
 * thread. The resize variants hop back to the UI thread so that Glide can crop the image and save
 * the result.
 */
package com.zenveza.gmanrainy.emuithemestore.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.enums.DesktopperWallaperEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.GlideApp;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.util.concurrent.Callable;

public class DesktopperWallpapersAdapterViewHolder extends RecyclerView.ViewHolder{

    final String TAG = "WallpaperAdapterHolder";
    private Context context;
    /**
     * Null until the first bind, so the dialog buttons depend on loadFromWallpaperEnum having run
     * first.
     */
    private DesktopperWallaperEnum wallpaperEnum;
    private ImageView wallpaperImageView;
    private TextView titleTextView;
    /**
     * Kept only so that recycle can hand the same target back to Glide for cancellation.
     */
    private SimpleTarget<Drawable> thumbnailTarget;

    public DesktopperWallpapersAdapterViewHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();
        this.wallpaperImageView = itemView.findViewById(R.id.wallpaper_item_imageview);
        this.titleTextView = itemView.findViewById(R.id.wallpaper_photographer_textview);

        wallpaperImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The view is inflated with no parent because the dialog supplies its own
                // container through setView.
                final View alert = inflater.inflate(R.layout.alert_download_desktopper_wallpaper,null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(itemView.getContext());
                alert.findViewById(R.id.download_wallpaper_original_button).setOnClickListener(wallpaperDownloadButtonOnClick());
                alert.findViewById(R.id.download_wallpaper_square_button).setOnClickListener(wallpaperDownloadSquareButtonOnClick());
                alert.findViewById(R.id.download_wallpaper_portrait_button).setOnClickListener(wallpaperDownloadPortraitButtonOnClick());
                alert.findViewById(R.id.download_wallpaper_open_pexels_button).setOnClickListener(wallpaperOpenUrlButtonOnClick());
                dialogBuilder.setView(alert);
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogThemeWithAnimation;
                Window window = alertDialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(context.getResources().
                            getDrawable(R.drawable.custom_alert_dialog_bg));
                }

                alertDialog.show();
            }
        });
    }

    private View.OnClickListener wallpaperDownloadButtonOnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network fetch cannot run on the main thread, so the ad broadcast and the
                // download both run on a new thread in that order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                        // Concatenating with an empty string turns the numeric id into the file
                        // name that is passed on.
                        Utils.downloadWallpaper(context, wallpaperEnum.getOriginalLink(), wallpaperEnum.getId() + "");
                    }
                }).start();
            }
        };
    }

    private View.OnClickListener wallpaperDownloadSquareButtonOnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showAd();

                        final Uri uri = Uri.parse(wallpaperEnum.getOriginalLink());
                        final Bitmap bitmap = Utils.getBitmapFromURL(uri.toString());
                        // If the fetch fails and returns null, nothing else happens and no toast
                        // is shown.
                        if(bitmap != null) {

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Both sides come from the wallpaper height, so a 6000x4000
                                    // image gives a 4000x4000 target, and centreCrop trims the
                                    // width from 6000 down to 4000.
                                    GlideApp.with(context)
                                            .asBitmap()
                                            .load(Utils.bitmapToByteArray(bitmap))
                                            .override((int) wallpaperEnum.getHeight(), (int) wallpaperEnum.getHeight())
                                            .centerCrop()
                                            .load(uri)
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                    // The file is named after the last URI segment, so a
                                                    // link ending in /abc.jpg saves as abc.jpg.
                                                    Utils.saveImageFromBitmap(resource, uri.getLastPathSegment());
                                                    Toast.makeText(context,R.string.download_complete,Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            });
                        }
                    }
                }).start();
            }
        };
    }

    private View.OnClickListener wallpaperDownloadPortraitButtonOnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showAd();
                        // The real size includes the system bars, so the crop matches the full
                        // physical screen, for example 1080x2340.
                        final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
                        final Point displaySize = new Point();
                        display.getRealSize(displaySize);

                        final Uri uri = Uri.parse(wallpaperEnum.getOriginalLink());
                        final Bitmap bitmap = Utils.getBitmapFromURL(uri.toString());
                        if(bitmap != null) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // centreCrop scales so both sides cover the target and trims
                                    // the rest. For example, 4000x3000 to 1080x2340 uses the scale
                                    // max(0.27, 0.78) = 0.78, giving 3120x2340, and then the width
                                    // is cut to 1080.
                                    GlideApp.with(context)
                                            .asBitmap()
                                            .load(Utils.bitmapToByteArray(bitmap))
                                            .override(displaySize.x, displaySize.y)
                                            .centerCrop()
                                            .into(new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                    Utils.saveImageFromBitmap(resource, uri.getLastPathSegment());
                                                    Toast.makeText(context,R.string.download_complete,Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            });
                        }
                    }
                }).start();

            }
        };
    }

    private View.OnClickListener wallpaperOpenUrlButtonOnClick(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resource link is handed to whichever app handles ACTION_VIEW for that URI.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(wallpaperEnum.getResourceLink())));
            }
        };
    }

    public void loadFromWallpaperEnum(DesktopperWallaperEnum enm){

        this.wallpaperEnum = enm;

        // The returned target is stored for recycle. Caching with ALL keeps both the fetched
        // source and the decoded result on disk, so scrolling back avoids refetching.
        thumbnailTarget = GlideApp.with(wallpaperImageView)
                .asDrawable()
                .placeholder(R.drawable.ic_pexels_loading)
                .load(enm.getThumbLink())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // A SimpleTarget does not touch any view itself, so the drawable is set by
                        // hand here and then the show animation plays.
                        wallpaperImageView.setImageDrawable(resource);
                        callAnimation(wallpaperImageView, R.anim.show_wallpaper_animation,null,null);
                    }
                });

        titleTextView.setText(enm.getUploader());
    }

    public void recycle(){
        // Clearing cancels a pending load so that a late result cannot land on a holder already
        // rebound to another entry; the loading image then restores the empty look.
        GlideApp.with(wallpaperImageView).clear(thumbnailTarget);
        wallpaperImageView.setImageDrawable(wallpaperImageView.getContext().getResources().getDrawable(R.drawable.ic_desctoppr_loading));
    }

    /**
     * Both callables are optional, and an exception from either is printed rather than propagated,
     * so a failing callback never breaks the animation.
     */
    private void callAnimation(final View view,int animationResource, final Callable callToRunAtStart, final Callable callToRunAtEnd) {
        Context context = view.getContext();
        Animation animation = AnimationUtils.loadAnimation(context, animationResource);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (callToRunAtStart != null) {
                    try {
                        callToRunAtStart.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing at the end detaches the finished animation from the view before the end
                // callback runs.
                view.clearAnimation();
                if (callToRunAtEnd != null) {
                    try {
                        callToRunAtEnd.call();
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

    /**
     * This sends a broadcast with a fixed action and tag extra for whatever receiver shows ads.
     * Any exception is logged, so a failure here never blocks the download that follows.
     */
    private void showAd(){
        try {
            Intent intent = new Intent("show_ad_action");
            intent.putExtra("show_ad_tag","show_ad_download_click");
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            Log.e(TAG,ex.getMessage());
        }
    }

}
