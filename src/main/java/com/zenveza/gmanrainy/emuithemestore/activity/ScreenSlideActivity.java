/*
 * Full-screen image slider. The "linksArray" extra supplies image URLs, and each one is passed
 * through Utils.fixUrl and added as a center-cropped slide. The "startImage" extra picks the first
 * slide shown and defaults to 0. With no link array the slider stays empty and no position is set.
 * Slide clicks are received but do nothing.
 */
package com.zenveza.gmanrainy.emuithemestore.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.utils.LocaleHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import in.myinnos.imagesliderwithswipeslibrary.SliderLayout;
import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.BaseSliderView;
import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.TextSliderView;

public class ScreenSlideActivity extends AppCompatActivity implements BaseSliderView.OnSliderClickListener {
    private SliderLayout sliderLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        sliderLayout = findViewById(R.id.slider);
        String[] linkArray = getIntent().getStringArrayExtra("linksArray");
        int startImage = getIntent().getIntExtra("startImage", 0);
        if (linkArray != null) {
            for (String link : linkArray) {
                TextSliderView textSliderView = new TextSliderView(getApplicationContext());
                textSliderView
                        .image(Utils.fixUrl(link))
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                        .setOnSliderClickListener(this);
                sliderLayout.addSlider(textSliderView);
            }
            // Set after every slide is added, so the index refers to the full list.
            sliderLayout.setCurrentPosition(startImage);
        }
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
    }

    @Override
    protected void onStop() {
        // Stops automatic cycling once the activity is no longer visible, before the superclass
        // stop runs.
        sliderLayout.stopAutoCycle();
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }
}
