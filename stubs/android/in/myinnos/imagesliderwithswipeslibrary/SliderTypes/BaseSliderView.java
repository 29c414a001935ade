// Stand-in for BaseSliderView of the image slider library
// (in.myinnos.imagesliderwithswipeslibrary), which no registry reachable here serves. Written from
// the app's caller (ScreenSlideActivity): only the members it uses.
package in.myinnos.imagesliderwithswipeslibrary.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * One slide of a {@link in.myinnos.imagesliderwithswipeslibrary.SliderLayout}: an image link, how
 * the image fills the slide, and who is told of a tap on it. The setters return the slide, so
 * calls can be chained. Subclasses build the slide's view.
 */
public abstract class BaseSliderView {
    /** How the image fills its slide. */
    public enum ScaleType {
        /** Fills the whole slide, keeping the image's proportions and cropping what overflows. */
        CenterCrop
    }

    /** Told of a tap on a slide. */
    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    private final Context context;
    private String imageUrl;
    private ScaleType scaleType;
    private OnSliderClickListener onSliderClickListener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    /** The link of the image this slide shows. */
    public BaseSliderView image(String url) {
        this.imageUrl = url;
        return this;
    }

    public BaseSliderView setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        this.onSliderClickListener = listener;
        return this;
    }

    /** A new view for this slide; the pager asks again each time the slide comes back into reach. */
    public abstract View getView();

    protected Context getContext() {
        return context;
    }

    protected String getImageUrl() {
        return imageUrl;
    }

    /** The image view scale type for {@link #setScaleType}; fit-centre when none was set. */
    protected ImageView.ScaleType getImageViewScaleType() {
        if (scaleType == ScaleType.CenterCrop) {
            return ImageView.ScaleType.CENTER_CROP;
        }
        return ImageView.ScaleType.FIT_CENTER;
    }

    /** Makes a tap on the view tell the listener, when one was set. */
    protected void bindClick(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSliderClickListener != null) {
                    onSliderClickListener.onSliderClick(BaseSliderView.this);
                }
            }
        });
    }
}
