/*
 * Displays one wallpaper from a WallpaperEnum as a thumbnail with its photographer's name, and
 * offers a link and downloads for it. Tapping the thumbnail opens a dialog whose buttons open the
 * wallpaper's page or download the original, a screen-sized crop or the square version through
 * runDownload. loadWallpaper and unloadWallpaper swap the thumbnail in and out with Glide. The
 * wallpaperIsLoaded and inUpdate flags make a call return early when its target state is already
 * reached or a change is pending. The context must be an Activity, and ViewInflater.inflater must
 * be set before construction.
 */
package com.zenveza.gmanrainy.emuithemestore.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.enums.WallpaperEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.GlideApp;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.io.File;

public class WallpaperItem extends ConstraintLayout {
    final String TAG="WallpaperItem";
    private ImageView wallpaperImageView;
    private Context context;
    private View root;
    private TextView wallpaperPhotographerTextView;
    private WallpaperEnum wallpaperEnum;
    private Activity activity;
    /**
     * True only after Glide has delivered the thumbnail; unloadWallpaper sets it back to false.
     */
    private boolean wallpaperIsLoaded=false;
    /**
     * Set while a load or unload is queued or in flight.
     */
    private boolean inUpdate=false;
    /**
     * -1 marks that the image view's height has not been captured yet.
     */
    private int layoutHeight=-1;


    public WallpaperItem(Context context, WallpaperEnum wallpaperEnum) {
        super(context);
        initialize(context,wallpaperEnum);
    }

    private void initialize(Context context, WallpaperEnum wallpaperEnum) {
        this.context=context;
        // The cast throws ClassCastException unless the context is an Activity; the activity
        // supplies the dialog inflater, the display size and startActivity.
        activity=(Activity)context;
        this.wallpaperEnum = wallpaperEnum;
        // With attachToRoot true, inflate returns this view, so root is the WallpaperItem itself
        // with the layout's children added.
        root = ViewInflater.inflater.inflate(R.layout.wallpaper_item, this, true);
        wallpaperImageView = root.findViewById(R.id.wallpaper_item_imageview);
        wallpaperPhotographerTextView = root.findViewById(R.id.wallpaper_photographer_textview);
        wallpaperPhotographerTextView.setText(wallpaperEnum.photographer);
        wallpaperImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = activity.getLayoutInflater().inflate(R.layout.alert_download_wallpaper, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                dialogView.findViewById(R.id.download_wallpaper_open_pexels_button).setOnClickListener(wallpaperOpenUrlButtonOnClick(wallpaperEnum.url));
                dialogView.findViewById(R.id.download_wallpaper_original_button).setOnClickListener(wallpaperDownloadButtonOnClick(wallpaperEnum.src.original));
                // The portrait button takes the original URL and appends a size query that matches
                // the screen in wallpaperDownloadPortraitButtonOnClick.
                dialogView.findViewById(R.id.download_wallpaper_portrait_button).setOnClickListener(wallpaperDownloadPortraitButtonOnClick(wallpaperEnum.src.original));
                dialogView.findViewById(R.id.download_wallpaper_square_button).setOnClickListener(wallpaperDownloadButtonOnClick(wallpaperEnum.src.square));
                builder.setView(dialogView);
                AlertDialog dialog = builder.create();
                // The custom background is applied only when the dialog has a window.
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.screenshots_alert_dialog_bg));
                }
                dialog.show();
            }
        });
    }

    private View.OnClickListener wallpaperDownloadButtonOnClick(final String url){
        return new OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Broadcasts an ad request before each download; any failure is logged and the
                    // download still runs.
                    Intent intent = new Intent("show_ad_action");
                    intent.putExtra("show_ad_tag", "show_ad_download_click");
                    context.sendBroadcast(intent);
                }
                catch (Exception e){
                    Log.e(TAG,e.getMessage());
                }
                // The file is named after the wallpaper id, so every download of this wallpaper
                // targets the same path.
                WallpaperItem.runDownload(context, url,""+wallpaperEnum.id);
            }
        };
    }

    private View.OnClickListener wallpaperDownloadPortraitButtonOnClick(final String url){
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    Intent intent = new Intent("show_ad_action");
                    intent.putExtra("show_ad_tag", "show_ad_download_click");
                    context.sendBroadcast(intent);
                }
                catch (Exception e){
                    Log.e(TAG,e.getMessage());
                }
                Display display = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                // getRealSize reports the full display size, including areas taken by system
                // decorations.
                display.getRealSize(size);
                // The static host is swapped for the images host. On a 1080x1920 display the URL
                // then ends with ?w=1080&h=1920&fit=crop&auto=compress&cs=tinysrgb.
                runDownload(context, url.replace("static.pexels.com","images.pexels.com") +
                        String.format("?w=%s&h=%s&fit=crop&auto=compress&cs=tinysrgb",size.x,size.y),""+wallpaperEnum.id);
            }
        };
    }

    private View.OnClickListener wallpaperOpenUrlButtonOnClick(final String url){
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Hands the page URL to whichever app handles ACTION_VIEW.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
            }
        };
    }

    public void unloadWallpaper(){
        // Nothing to do unless a thumbnail is shown and no other change is pending.
        if(!wallpaperIsLoaded || inUpdate) return;
        inUpdate=true;
        // Posted to run later on the UI thread; inUpdate stays true until it has run.
        WallpaperItem.this.post(new Runnable() {
            @Override
            public void run() {
                // Runs only once; the cast throws unless the image view's layout params are
                // LinearLayout.LayoutParams.
                if(layoutHeight==-1) {
                    layoutHeight = wallpaperImageView.getHeight();
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wallpaperImageView.getLayoutParams();
                    wallpaperImageView.setLayoutParams(lp);
                }
                // Cancels any Glide request on the view before the loading drawable replaces the
                // image.
                Glide.with(getContext()).clear(wallpaperImageView);
                wallpaperImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.pexels_loading_bg));
                wallpaperIsLoaded = false;
                inUpdate = false;
            }
        });
    }

    public void loadWallpaper(){
        // inUpdate stays true until onResourceReady or onLoadFailed, so repeated calls during a
        // load are ignored.
        if(wallpaperIsLoaded || inUpdate) return;
        Log.i(TAG,"loadWallpaper");
        inUpdate=true;
        // Restores visibility first; posted runnables run in order, so this runs before the Glide
        // load posted next.
        if(wallpaperImageView.getVisibility() == View.INVISIBLE)
            WallpaperItem.this.post(new Runnable() {
                @Override
                public void run() {
                    wallpaperImageView.setVisibility(View.VISIBLE);
                    root.setVisibility(View.VISIBLE);
                }
            });

        WallpaperItem.this.post(new Runnable() {
            @Override
            public void run() {
                // override(256) asks Glide for a 256 by 256 target instead of the view's own size.
                GlideApp
                        .with(getContext())
                        .load(wallpaperEnum.src.square)
                        .placeholder(R.drawable.ic_pexels_loading)
                        .override(256)
                        .into(new SimpleTarget<Drawable>() {

                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                wallpaperImageView.setImageDrawable(resource);
                                wallpaperIsLoaded = true;
                                inUpdate=false;
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // Only the pending flag is reset, so wallpaperIsLoaded stays false
                                // and the next loadWallpaper call tries again.
                                inUpdate=false;
                            }
                        });
            }
        });
    }

    public static void runDownload(Context context, String path, String nameFile){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The path passes through Utils.fixUrl before it is parsed.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Utils.fixUrl(path)));
        // For nameFile "42" the file goes to <external path>/<WALLPAPERS_FOLDER>/42.jpg, and the
        // title in the downloads list is also "42".
        request.setTitle(nameFile)
                .setVisibleInDownloadsUi(true)
                .setDestinationUri(Uri.fromFile(new File(Utils.getExternalPath() + File.separator + Consts.WALLPAPERS_FOLDER + File.separator + nameFile + ".jpg")));
        final long downloadId = downloadManager.enqueue(request);

        // The receiver reacts only to the completion of this download's id and then unregisters
        // itself.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // Broadcasts for other downloads are ignored; a missing id extra reads as -1.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
                try {
                    Toast.makeText(ctxt, ctxt.getString(R.string.download_wallapper_complete_format), Toast.LENGTH_SHORT).show();
                    ctxt.unregisterReceiver(this);
                } catch (Exception e) {
                    Log.e("runDownloadWallpaper", e.getMessage());
                }
            }
        };

        // Registered on the given context after the enqueue; the receiver is removed only inside
        // onReceive.
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

}
