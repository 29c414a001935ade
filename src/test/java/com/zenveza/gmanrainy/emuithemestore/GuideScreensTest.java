/*
 * Exercises the app's image guide under Robolectric in three forms: the full guide activity, the
 * screenshot slide activity fed by intent extras, and the AppGuide dialog opened on a caller
 * activity. The guide tests read each step through shown(), which turns a screen into one string
 * of image resource id and background colour, so one assertEquals checks both. Tests drive the
 * views by clicks or a fake drag and let queued work run through the base class's idle() or
 * waitFor() before asserting.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zenveza.gmanrainy.emuithemestore.activity.GuideActivity;
import com.zenveza.gmanrainy.emuithemestore.activity.ScreenSlideActivity;
import com.zenveza.gmanrainy.emuithemestore.views.AppGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import in.myinnos.imagesliderwithswipeslibrary.SliderLayout;

@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest extends ServerTestBase {

    /** The image the view shows and the colour of the screen behind it. */
    private static String shown(View root) {
        // The casts require a BitmapDrawable on the image and a ColorDrawable background; any
        // other drawable type throws ClassCastException and fails the test at this point.
        ImageView image = root.findViewById(R.id.guide_imageview);
        // getCreatedFromResId comes from Robolectric's bitmap shadow and gives the resource the
        // bitmap was decoded from; toHexString prints the colour alpha first in lower case, so an
        // opaque colour reads as eight digits starting with ff.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() + " "
                + Integer.toHexString(((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void guideStepsThroughImagesToFinish() {
        // setup() drives create, start, resume and visible, so the first step is already bound
        // when the first assertion reads it.
        Activity activity = Robolectric.buildActivity(GuideActivity.class, new Intent()).setup().get();
        View root = activity.findViewById(android.R.id.content);
        View next = activity.findViewById(R.id.guide_next_button);
        View prev = activity.findViewById(R.id.guide_previous_button);
        SeekBar progress = activity.findViewById(R.id.progress_seekbar);
        assertEquals(R.drawable.ic_like + " ffaf164a", shown(root));

        // The seek bar tracks the step index: one Next moves both image and bar from 0 to 1.
        next.performClick();
        assertEquals(R.drawable.ic_pexels_loading + " ff05a081", shown(root));
        assertEquals(1, progress.getProgress());
        // Previous returns image and bar to step 0, so stepping runs both ways.
        prev.performClick();
        assertEquals(R.drawable.ic_like + " ffaf164a", shown(root));
        assertEquals(0, progress.getProgress());

        // Two clicks from step 0 reach step 2, the last of the three images; there Next and
        // Previous are hidden and the finish button takes their place.
        next.performClick();
        next.performClick();
        assertEquals(R.drawable.ic_login_background + " ffb0bec5", shown(root));
        assertEquals(2, progress.getProgress());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.GONE, prev.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_finish_button).getVisibility());
        activity.findViewById(R.id.guide_finish_button).performClick();
        // Finish ends the activity rather than going back to the first image.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slidesShowLinkedImagesFromStartAndSwipe() {
        String base = "http://themes.example/projects/hwtf/themes/1/preview_";
        // The three links differ only in their index, so a count of 3 and a current item of 1 show
        // that the array order is kept and startImage chooses where the slides open.
        Intent intent = new Intent().putExtra("startImage", 1)
                .putExtra("linksArray", new String[]{base + "0.jpg", base + "1.jpg", base + "2.jpg"});
        Activity activity = Robolectric.buildActivity(ScreenSlideActivity.class, intent).setup().get();
        final SliderLayout slider = activity.findViewById(R.id.slider);
        assertEquals(3, slider.getAdapter().getCount());
        assertEquals(1, slider.getCurrentItem());
        // Both parts must hold: every child present has a drawable and there are exactly three
        // children, so a slider with only some children built cannot pass early.
        waitFor(() -> {
            for (int i = 0; i < slider.getChildCount(); i++) {
                if (((ImageView) slider.getChildAt(i)).getDrawable() == null) return false;
            }
            return slider.getChildCount() == 3;
        });

        slider.beginFakeDrag();
        // A drag of 60% of the width to the left is enough for the pager to settle one page on
        // once the drag ends, so item 1 becomes item 2.
        slider.fakeDragBy(-slider.getWidth() * 0.6f);
        slider.endFakeDrag();
        idle();
        assertEquals(2, slider.getCurrentItem());

        // With no extras at all the activity still starts, with an empty adapter instead of a
        // failure.
        Activity empty = Robolectric.buildActivity(ScreenSlideActivity.class, new Intent()).setup().get();
        assertEquals(0, ((SliderLayout) empty.findViewById(R.id.slider)).getAdapter().getCount());
    }

    @Test
    public void appGuideDialogStepsThroughCallersImages() {
        // A plain Activity is enough as the caller; the dialog needs no guide activity behind it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The caller's two images replace the guide's own set, so the first image shown is the
        // caller's first.
        new AppGuide(caller, new int[]{R.drawable.ic_pexels_loading, R.drawable.ic_login_background}).show();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog window is expected to fill the screen height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        // The image view's parent is the guide's root, so shown() reads the same image and
        // background pair as in the activity test.
        View root = (View) dialog.findViewById(R.id.guide_imageview).getParent();
        assertEquals(R.drawable.ic_pexels_loading + " ff05a081", shown(root));

        View next = root.findViewById(R.id.guide_next_button);
        // With two images, the second click comes at the last image and leaves it shown, so Next
        // does not wrap to the first.
        next.performClick();
        next.performClick();
        assertEquals(R.drawable.ic_login_background + " ffb0bec5", shown(root));
        root.findViewById(R.id.guide_previous_button).performClick();
        assertEquals(R.drawable.ic_pexels_loading + " ff05a081", shown(root));
    }

    @Test
    public void appGuideFinishButtonClosesTheDialog() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // With a single image the first step is also the last, so the finish button is visible at
        // once.
        new AppGuide(caller, new int[]{R.drawable.ic_like}).show();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View finish = dialog.findViewById(R.id.guide_finish_button);
        assertTrue(finish.isShown());
        finish.performClick();
        assertFalse(dialog.isShowing());
    }
}
