// Stand-in for SliderLayout of the image slider library (in.myinnos.imagesliderwithswipeslibrary),
// which no registry reachable here serves. Written from the app's caller (ScreenSlideActivity and
// the activity_screen_slide layout): only the members it uses.
package in.myinnos.imagesliderwithswipeslibrary;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of slides, one at a time, swiped left and right. Slides are added with
 * {@link #addSlider}; {@link #setCurrentPosition} jumps to one. This stand-in never turns the
 * slides on its own.
 */
public class SliderLayout extends ViewPager {
    private final List<BaseSliderView> sliders = new ArrayList<>();

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return sliders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = sliders.get(position).getView();
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    /** Appends a slide after the ones already there. */
    public void addSlider(BaseSliderView slider) {
        sliders.add(slider);
        adapter.notifyDataSetChanged();
    }

    /** Shows the slide at position at once (kept within the slides there are). */
    public void setCurrentPosition(int position) {
        setCurrentItem(position, false);
    }

    /** Stops the automatic turning of slides; this stand-in never starts it, so nothing runs. */
    public void stopAutoCycle() {
    }
}
