/*
 * Builds a full-screen dialog of switches, seekbars and a color picker for icon pack settings,
 * forwards each switch change straight to an IconPackSettingsCallback, and keeps a live background
 * preview. A parent switch shows its dependent switch when turned on, and clears and hides it when
 * turned off, so the callbacks cascade. The seekbars and the picker edit one shared
 * GradientDrawable drawn in an ImageView, and the chosen top and bottom colors are kept in fields.
 * When the dialog is dismissed, the preview image is captured, scaled to 192 by 192 and handed to
 * the callback.
 */
package com.zenveza.gmanrainy.emuithemestore.iconrepacker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.jaredrummler.android.colorpicker.ColorPickerView;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

public class IconPackSettingsAlert {

    private Context context;
    private ScrollView rootView;
    private Switch use_only_for_installed_apps_switch, use_mask_switch, use_auto_create_mask_switch,use_background_switch,use_custom_background_switch;
    private Switch use_auto_create_mash_background_switch;
    private ConstraintLayout custom_icon_constraintlayout;
    private SeekBar background_corner_seekbar,background_transparent_seekbar;
    private ImageView background_preview_imageview;
    private RadioGroup picker_type_radio_group,gradient_radio_group;
    private RadioButton solid_color_radio, gradient_color_radio,top_color_radio,bot_color_radio;
    private ColorPickerView cpv_color_picker_view;
    private AlertDialog alertDialog;
    /**
     * The seekbar and color listeners share this one drawable and each edits it in place, so
     * corner, alpha and color changes accumulate.
     */
    private GradientDrawable backgroundDrawablePreview;
    /**
     * Start and end colors of the linear gradient; in solid mode both hold the same color. They
     * are read when the shape-background switch turns on.
     */
    private int topColor = Color.BLACK, botColor = Color.BLACK;

    /**
     * Receives every setting change and the final bitmap, called directly from the view listeners.
     */
    private IconPackSettingsCallback callback;

    public IconPackSettingsAlert(Context context, IconPackSettingsCallback callback){
        this.context = context;
        this.callback = callback;
        backgroundDrawablePreview = new GradientDrawable();
        // Inflated with no parent, so the dialog's setView becomes its container.
        rootView =  (ScrollView)LayoutInflater.from(context).inflate(R.layout.alert_icon_pack_settings,null);

        use_only_for_installed_apps_switch = rootView.findViewById(R.id.use_only_for_installed_apps_switch);
        use_mask_switch = rootView.findViewById(R.id.use_mask_switch);
        use_auto_create_mask_switch = rootView.findViewById(R.id.use_auto_create_mask_switch);
        use_background_switch =  rootView.findViewById(R.id.use_background_switch);
        use_custom_background_switch = rootView.findViewById(R.id.use_custom_background_switch);
        use_auto_create_mash_background_switch = rootView.findViewById(R.id.use_auto_create_mash_background_switch);
        custom_icon_constraintlayout = rootView.findViewById(R.id.custom_icon_constraintlayout);
        background_preview_imageview = rootView.findViewById(R.id.background_preview_imageview);

        background_corner_seekbar = rootView.findViewById(R.id.background_corner_seekbar);
        background_transparent_seekbar = rootView.findViewById(R.id.background_transparent_seekbar);

        picker_type_radio_group = rootView.findViewById(R.id.picker_type_radio_group);
        solid_color_radio = rootView.findViewById(R.id.solid_color_radio);
        gradient_color_radio = rootView.findViewById(R.id.gradient_color_radio);

        gradient_radio_group = rootView.findViewById(R.id.gradient_radio_group);
        top_color_radio = rootView.findViewById(R.id.top_color_radio);
        bot_color_radio = rootView.findViewById(R.id.bot_color_radio);

        cpv_color_picker_view = rootView.findViewById(R.id.cpv_color_picker_view);

        // The full-screen material theme makes the settings fill the screen instead of a small
        // dialog box.
        alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                .setView(rootView)
                .create();
        alertDialog.show();
        // Listeners are attached after show; the dismiss listener set there is what later delivers
        // the bitmap.
        createListeners();

        backgroundDrawablePreview.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawablePreview.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Both ends are black, so the preview starts as a solid black rectangle until the picker
        // changes a color.
        backgroundDrawablePreview.setColors(new int[]{topColor,botColor});
        backgroundDrawablePreview.setDither(true);
        background_preview_imageview.setImageDrawable(backgroundDrawablePreview);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void createListeners(){
        use_only_for_installed_apps_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callback.useOnlyForInstalledApps(isChecked);
            }
        });

        use_mask_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the mask off unchecks the auto-create switch first; setChecked fires a
                // listener only on a real state change, so the callback gets
                // useAutoCreateMaskSwitchChanged(false) before useMaskSwitchChanged(false).
                if (isChecked) {
                    use_auto_create_mask_switch.setVisibility(View.VISIBLE);
                }else {
                    use_auto_create_mask_switch.setChecked(false);
                    use_auto_create_mask_switch.setVisibility(View.GONE);
                }
                callback.useMaskSwitchChanged(isChecked);
            }
        });

        use_auto_create_mask_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                callback.useAutoCreateMaskSwitchChanged(isChecked);
            }
        });

        use_background_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    use_custom_background_switch.setVisibility(View.VISIBLE);
                }else {
                    // Clearing the custom switch runs its listener, which in turn clears the
                    // shape-background switch, so one turn-off can report three changes, innermost
                    // first.
                    use_custom_background_switch.setChecked(false);
                    use_custom_background_switch.setVisibility(View.GONE);
                }
                callback.useBackgroundSwitchChanged(isChecked);
            }
        });

        use_custom_background_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    custom_icon_constraintlayout.setVisibility(View.VISIBLE);
                    use_auto_create_mash_background_switch.setVisibility(View.VISIBLE);
                }else {
                    custom_icon_constraintlayout.setVisibility(View.GONE);
                    use_auto_create_mash_background_switch.setChecked(false);
                    use_auto_create_mash_background_switch.setVisibility(View.GONE);
                }
                callback.useCustomBackgroundSwitchChanged(isChecked);
            }
        });

        use_auto_create_mash_background_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Colors are passed only when turning on, taken from the current fields; turning
                // off sends -1 in both color slots.
                if (isChecked) callback.useAutoCreateShapeBackgroundSwitchChanged(isChecked,topColor,botColor);
                else callback.useAutoCreateShapeBackgroundSwitchChanged(isChecked,-1,-1);
            }
        });

        background_corner_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The eight values are x and y radii for the four corners, all set to the progress
                // value in pixels, so progress 20 rounds each corner by 20 px.
                backgroundDrawablePreview.setCornerRadii(new float[]{progress,progress,progress,progress,progress,progress,progress,progress});
                // Setting the drawable again makes the ImageView redraw with the changed radii.
                background_preview_imageview.setImageDrawable(backgroundDrawablePreview);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        background_transparent_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverted so the slider measures transparency: with a max of 255, progress 55
                // gives alpha 200, and progress 0 leaves the preview fully opaque.
                backgroundDrawablePreview.setAlpha(seekBar.getMax() - progress);
                background_preview_imageview.setImageDrawable(backgroundDrawablePreview);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cpv_color_picker_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the enclosing ScrollView from taking over drags inside the picker;
                // returning false still lets the picker handle the touch itself.
                rootView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        cpv_color_picker_view.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Solid mode wins even if a top or bottom radio is still checked from earlier
                // gradient use, because hiding the gradient group does not uncheck them. In
                // gradient mode with neither end checked, the colors stay unchanged.
                if (solid_color_radio.isChecked()) {
                    topColor = color;
                    botColor = color;
                }else if (top_color_radio.isChecked()) {
                    topColor = color;
                }else if (bot_color_radio.isChecked()) {
                    botColor = color;
                }
                // A new array is set on each change so the drawable takes the updated pair of
                // colors.
                backgroundDrawablePreview.setColors(new int[]{topColor,botColor});
            }
        });

        gradient_color_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only visibility changes here; the top and bottom choice keeps its checked state.
                if (isChecked) gradient_radio_group.setVisibility(View.VISIBLE);
                else gradient_radio_group.setVisibility(View.GONE);
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A transparent background limits the capture to the drawable itself, so rounded
                // corners and alpha show through in the bitmap.
                background_preview_imageview.setBackgroundColor(Color.TRANSPARENT);
                background_preview_imageview.buildDrawingCache();
                Bitmap bitmap = background_preview_imageview.getDrawingCache();
                // getDrawingCache may return null when no cache could be built; finishBitmap is
                // then not called for this dismissal.
                if (bitmap != null) {
                    // Scaled to 192 by 192 whatever the preview's on-screen size.
                    callback.finishBitmap(Utils.getResizedBitmap(bitmap, 192,192));
                }
            }
        });
    }
}
