package com.zenveza.gmanrainy.emuithemestore.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

/**
 * Full-screen guide that steps through a fixed set of images. The window background is tinted to
 * each image's average color.
 */
public class GuideActivity extends AppCompatActivity {
    final String TAG = "GuideActivity";
    private CardView guideCardView;
    private int[] images;
    private ImageView guideImageView;
    private View nextButton;
    private View prevButton;
    private View finishButton;
    private SeekBar progressSeekBar;

    private final int BUTTONS_ALPHA = 200;
    private int currentImageId = 0;
    private int countImages = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        initImages();
        initViews();
    }

    private void initImages() {
        images = new int[3];
        images[0] = R.drawable.ic_like;
        images[1] = R.drawable.ic_pexels_loading;
        images[2] = R.drawable.ic_login_background;

        countImages = images.length;
    }

    private void initViews() {
        guideImageView = findViewById(R.id.guide_imageview);
        nextButton = findViewById(R.id.guide_next_button);
        prevButton = findViewById(R.id.guide_previous_button);
        finishButton = findViewById(R.id.guide_finish_button);
        progressSeekBar = findViewById(R.id.progress_seekbar);
        guideCardView = findViewById(R.id.guide_cardview);

        progressSeekBar.setMax(countImages);

        nextButton.setOnClickListener(clickNextButton());
        prevButton.setOnClickListener(clickPrevButton());
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateGuideImage();
    }

    private View.OnClickListener clickNextButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incremented before the bounds check, so the guard is what keeps
                // images[currentImageId] in range.
                currentImageId++;
                if (currentImageId != countImages) {
                    progressSeekBar.setProgress(currentImageId);
                    updateGuideImage();

                    // On the last image, next and previous are hidden and finish is shown; finish
                    // closes the guide.
                    if (currentImageId == countImages - 1) {
                        nextButton.setVisibility(View.GONE);
                        prevButton.setVisibility(View.GONE);
                        finishButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }
    private View.OnClickListener clickPrevButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first image, so the index never goes below 0.
                if (currentImageId != 0) {
                    currentImageId--;
                    progressSeekBar.setProgress(currentImageId);
                    updateGuideImage();
                }
            }
        };
    }

    private void updateGuideImage() {
        Log.i(TAG, "current=" + currentImageId + "; count=" + countImages);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), images[currentImageId]);
        guideImageView.setImageBitmap(bitmap);
        int pixels = 2;
        // The pixels value of 2 is passed through unchanged to Utils.calculateAverageColor.
        int averageColorImage = Utils.calculateAverageColor(bitmap, pixels);
        findViewById(android.R.id.content).setBackgroundColor(averageColorImage);

        // Alpha 200 of 255, so the buttons are about 78% opaque. It is reapplied on every image
        // change.
        nextButton.getBackground().setAlpha(BUTTONS_ALPHA);
        prevButton.getBackground().setAlpha(BUTTONS_ALPHA);
        finishButton.getBackground().setAlpha(BUTTONS_ALPHA);
    }

    private Context getContext() {
        return this;
    }
}
