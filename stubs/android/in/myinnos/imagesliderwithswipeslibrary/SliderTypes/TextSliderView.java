// Stand-in for TextSliderView of the image slider library
// (in.myinnos.imagesliderwithswipeslibrary), which no registry reachable here serves. Written from
// the app's caller (ScreenSlideActivity): only the members it uses.
package in.myinnos.imagesliderwithswipeslibrary.SliderTypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * A slide showing its image, loaded through Glide, across the whole slide.
 */
public class TextSliderView extends BaseSliderView {

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(getImageViewScaleType());
        bindClick(imageView);
        if (getImageUrl() != null) {
            Glide.with(getContext()).load(getImageUrl()).into(imageView);
        }
        return imageView;
    }
}
