/*
 * Lets the user pick four settings: language, EMUI version, theme order and theme list style. Each
 * is set through a button whose label shows the current choice. For each setting, initialize reads
 * the stored preference, turns it into an index into a string-array resource and labels the
 * button. It then wires a click that opens showValueSelectorAlert. Tapping an item in that dialog
 * updates the index field, relabels the button and writes the preference at once.
 */
package com.zenveza.gmanrainy.emuithemestore.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.consts.SettingsConsts;
import com.zenveza.gmanrainy.emuithemestore.utils.LocaleHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

public class SettingsActivity extends AppCompatActivity {
    private Button select_emui_version_button = null;
    private Button select_theme_order_button = null;
    private Button select_language_button = null;
    private Button select_ui_style_button = null;
    /**
     * -1 means no EMUI version is stored yet. Passed to the dialog, it leaves every item
     * unchecked, and the button keeps the text from its layout.
     */
    private int emuiVersionIndex = -1;
    /**
     * Stays -1 until a stored order name matches "id" (index 0) or "downloads" (index 1);
     * positions follow the order_by array.
     */
    private int orederByIndex = -1;
    /**
     * Default 0 selects the first language entry when nothing is stored.
     */
    private int languageIndex = 0;
    /**
     * Index into the ui_style array; the stored default "0" gives its first entry.
     */
    private int uiStyleIndex = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);

        initialize();
    }
    /**
     * Wrapping the base context before the activity is built makes getResources, and so every
     * string array read below, use the locale LocaleHelper returns. That happens once per activity
     * instance, so labels keep this locale until the activity is created again.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base,LocaleHelper.getLocaleForSet(base)));
    }
    /**
     * The four buttons are set up one after another and independently. The EMUI version and order
     * blocks sit in try blocks, so a bad stored value there only logs and leaves that button
     * without a click listener. The language and style blocks have no such guard.
     */
    private void initialize() {
        select_language_button = findViewById(R.id.select_language_button);
        String languageValue = Utils.prefRead(getContext(),SettingsConsts.PREF_LANGUAGE,null);
        final String[] languageArray = getContext().getResources().getStringArray(R.array.language);
        // Language is stored as its array position in string form, e.g. "2" selects
        // languageArray[2].
        if (languageValue != null) languageIndex = Integer.parseInt(languageValue);
        select_language_button.setText(languageArray[languageIndex]);
        select_language_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens with the current index checked, and the listener below runs on
                // every item tap, not only when OK is pressed.
                showValueSelectorAlert(languageIndex, languageArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        languageIndex = which;
                        // Dialog callbacks already arrive on the main thread, so runOnUiThread
                        // runs this runnable immediately.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                select_language_button.setText(languageArray[languageIndex]);
                                // Saved on each tap, so the last item tapped is what initialize
                                // parses the next time the screen opens.
                                Utils.prefWrite(getContext(),SettingsConsts.PREF_LANGUAGE,languageIndex);
                            }
                        });
                    }
                });
            }
        });


        select_emui_version_button = findViewById(R.id.select_emui_version_button);
        try {
            String emuiVersionValue = Utils.prefRead(getContext(), SettingsConsts.PREF_EMUI_VERSION, null);
            final String[] emuiVersionArray = getContext().getResources().getStringArray(R.array.emui_versions);
            // With no stored version, the index stays -1 and the layout's own button text is kept.
            if (emuiVersionValue != null) {
                select_emui_version_button.setText(emuiVersionArray[Integer.parseInt(emuiVersionValue)]);
                emuiVersionIndex = Integer.parseInt(emuiVersionValue);
            }
            select_emui_version_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showValueSelectorAlert(emuiVersionIndex,
                            emuiVersionArray, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    emuiVersionIndex = which;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            select_emui_version_button.setText(emuiVersionArray[emuiVersionIndex]);
                                            Utils.prefWrite(getContext(), SettingsConsts.PREF_EMUI_VERSION, emuiVersionIndex);
                                        }
                                    });
                                }
                            });
                }
            });
        } catch (Exception e) {
            // Reached by a non-numeric stored value or an index past the array; in either case the
            // click listener above is never set.
            Log.e("initialize", e.getMessage());
        }
        select_theme_order_button = findViewById(R.id.select_theme_order_button);
        try {
            // Order is stored by name rather than by index, and "id" is the default when nothing
            // is stored.
            String orederBy = Utils.prefRead(getContext(), SettingsConsts.PREF_ORDER_BY, "id");
            // Any other stored string leaves orederByIndex at -1, so the label lookup below throws
            // and the catch only logs it.
            switch (orederBy) {
                case "id":
                    orederByIndex = 0;
                    break;
                case "downloads":
                    orederByIndex = 1;
                    break;
            }
            final String[] orederByArray = getContext().getResources().getStringArray(R.array.order_by);
            select_theme_order_button.setText(orederByArray[orederByIndex]);
            select_theme_order_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showValueSelectorAlert(orederByIndex, orederByArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            orederByIndex = which;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    select_theme_order_button.setText(orederByArray[orederByIndex]);
                                    // Translates the chosen index back to the stored name; an
                                    // index other than 0 or 1 matches no case, and nothing is
                                    // written.
                                    switch (orederByIndex) {
                                        case 0:
                                            Utils.prefWrite(getContext(), SettingsConsts.PREF_ORDER_BY, "id");
                                            break;
                                        case 1:
                                            Utils.prefWrite(getContext(), SettingsConsts.PREF_ORDER_BY, "downloads");
                                            break;
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("initialize", e.getMessage());
        }
        select_ui_style_button = findViewById(R.id.select_theme_list_style_button);
        // Unlike language, the style is read with a "0" default instead of null, so no null check
        // comes before parseInt.
        uiStyleIndex = Integer.parseInt(Utils.prefRead(getContext(),SettingsConsts.PREF_SELECT_UI_STYLE,"0"));
        final String[] uiStyleValues = getContext().getResources().getStringArray(R.array.ui_style);
        select_ui_style_button.setText(uiStyleValues[uiStyleIndex]);
        select_ui_style_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showValueSelectorAlert(uiStyleIndex,uiStyleValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uiStyleIndex = which;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                select_ui_style_button.setText(uiStyleValues[uiStyleIndex]);
                                Utils.prefWrite(getContext(),SettingsConsts.PREF_SELECT_UI_STYLE,uiStyleIndex);
                            }
                        });
                    }
                });
            }
        });


    }
    /**
     * Builds a single-choice dialog with checkedValue preselected (-1 checks nothing) and calls
     * onClickListener on each item tap. The OK button has an empty handler, so pressing it only
     * dismisses the dialog.
     */
    private void showValueSelectorAlert(
            int checkedValue,
            String[] items,
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext());
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        }).setSingleChoiceItems(items, checkedValue, onClickListener);
        AlertDialog alert = builder.create();
        // The dialog's window exists once create returns, so the animation style can be set on it
        // before show.
        alert.getWindow().getAttributes().windowAnimations = R.style.DialogThemeWithAnimation;
        alert.show();
    }
    /**
     * Returns the activity itself, whose base context carries the wrapped locale.
     */
    private Context getContext() {
        return this;
    }
}
