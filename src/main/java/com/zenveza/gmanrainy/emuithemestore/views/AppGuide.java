/*
 * Shows a full-screen dialog that pages through a fixed array of drawable resource ids, one image
 * at a time. The constructor stores the array and builds everything in initViews. The next and
 * previous buttons move currentImageId and call updateGuideImage, which decodes that image, moves
 * the seek bar and recolors the background. The finish button dismisses the dialog, and show must
 * be called to display it.
 */
package com.zenveza.gmanrainy.emuithemestore.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

public class AppGuide {
    final String TAG="AppGuide";
    private Context context;

    private View rootView;
    private ImageView guideImageView;
    private View nextButton, prevButton, finishButton;
    private SeekBar progressSeekBar;

    private int countImages = 0, currentImageId = 0;
    private int[] images;

    private AlertDialog alertDialog;

    /**
     * images must hold at least one id, because initViews displays images[0] straight away.
     */
    public AppGuide(Context applicationContext, int[] images) {
        this.context = applicationContext;
        this.images = images;
        this.countImages = images.length;
        initViews();
    }

    private void initViews() {
        rootView = LayoutInflater.from(context).inflate(R.layout.alert_application_guide, null);

        guideImageView = rootView.findViewById(R.id.guide_imageview);

        nextButton = rootView.findViewById(R.id.guide_next_button);
        prevButton = rootView.findViewById(R.id.guide_previous_button);
        finishButton = rootView.findViewById(R.id.guide_finish_button);
        progressSeekBar = rootView.findViewById(R.id.progress_seekbar);
        progressSeekBar.setMax(countImages);

        nextButton.setOnClickListener(clickNextButton());
        prevButton.setOnClickListener(clickPrevButton());
        // alertDialog is still null at this point; the listener works because it only runs on a
        // click after the dialog below is created and shown.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Sets up the first image before the dialog exists, so the dialog opens on index 0.
        updateGuideImage();

        alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                .setView(rootView).create();

        // Stretches the dialog window to match the parent in both directions each time it is
        // shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
        });
    }

    private View.OnClickListener clickNextButton(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Keeps currentImageId at most countImages - 1; with three images, a click at
                // index 2 does nothing.
                if(currentImageId + 1 < countImages) {
                    currentImageId++;
                    updateGuideImage();
                }
            }
        };
    }

    private View.OnClickListener clickPrevButton(){
        return new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Stops at index 0, so previous on the first image is ignored.
                if(currentImageId != 0) {
                    currentImageId--;
                    updateGuideImage();
                }
            }
        };
    }

    private void updateGuideImage(){
        Log.i(TAG,"current="+currentImageId+"; count="+countImages);
        // Each step decodes a new bitmap from resources, and the background takes the color that
        // Utils.calculateAverageColor derives from it.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), images[currentImageId]);
        guideImageView.setImageBitmap(bitmap);
        progressSeekBar.setProgress(currentImageId);
        rootView.setBackgroundColor(Utils.calculateAverageColor(bitmap, 2));
    }

    public void show() {
        alertDialog.show();
    }
}
