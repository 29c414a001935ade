/*
 * Loads a theme package ending in ".hwt", either from an ACTION_SEND intent or from the file
 * chooser, unpacks it into a temporary folder, previews its description entries and compressed
 * screenshots, and uploads the unpacked files with a version and tags. readAcrivityResult resolves
 * the picked file and runs readDataFromHwt on a worker thread. The description list, theme name,
 * screenshot count and tag flag sit in fields shared by UI callbacks and worker threads, and
 * clearActivity resets them. The expected order is load, optionally edit, pick a version and tags,
 * confirm, then upload, which asks the server for a theme id first.
 */
package com.zenveza.gmanrainy.emuithemestore.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.utils.FileUtils;
import com.zenveza.gmanrainy.emuithemestore.utils.LocaleHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.NetworkHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every step below reads and writes the instance fields directly, so callbacks on worker threads
 * and on the UI thread share one state without any locking.
 */
public class SimpleShareActivity extends AppCompatActivity {

    /**
     * Theme file as resolved from the picked or shared URI; readDataFromHwt copies it into the
     * temporary folder.
     */
    private File source = null;
    /**
     * Copy target inside the temporary folder, first named after the URI's last segment and later
     * reset to "<themeName>.hwt" once the title is known.
     */
    private File destination = null;
    /**
     * Number of screenshot files whose path holds both "compressed" and ".jpg"; it is sent with
     * the theme record on upload.
     */
    private int compressed_images = 0;
    /**
     * Description entries parsed from the package, each ContentValues holding a "name" and a
     * "value"; list order is kept when the XML is rewritten.
     */
    private List<ContentValues> contentValuesList = new ArrayList<>();
    /**
     * Value of the "title" entry, null until a package is read or when no such entry exists; it
     * also names the repacked package file.
     */
    private String themeName = null;
    /**
     * Set only after the tag dialog closes with at least one tag checked; upload then sends the
     * tag button text as the tag list.
     */
    private boolean sendTags = false;
    private boolean emuiVersionIsSelected = false;
    private String themeid = "";

    private LinearLayout share_theme_info_preview_linearlayout = null;
    private LinearLayout screenshots_linearlayout = null;
    private ScrollView share_theme_scrollview = null;
    private Button share_theme_button = null;
    private Button share_theme_confirm_button = null;
    private Button share_theme_select_tags_button = null;
    private Button share_theme_select_emui_button = null;
    private Button send_theme_button = null;
    private CardView share_theme_preview_cardview = null;
    private CardView share_theme_upload_cardview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lifts StrictMode's thread checks for the main thread; the tag and version click handlers
        // call Utils.getStringFromLink directly on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_share);
        setTitle(R.string.share_theme);

        try {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getType();

                // A share intent is handled only when it carries both an action and a MIME type
                // and the action is ACTION_SEND; any other launch waits for the user to press the
                // select button.
                if (action != null && type != null) {
                    if (action.equals(Intent.ACTION_SEND)) {
                        readAcrivityResult(intent, true);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("onCreate", e.getMessage());
        }

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale LocaleHelper returns, so resources resolve in that
        // locale rather than the device default.
        super.attachBaseContext(LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase)));
    }

    private void initialize() {
        share_theme_info_preview_linearlayout = findViewById(R.id.share_theme_info_preview_linearlayout);
        screenshots_linearlayout = findViewById(R.id.screenshots_linearlayout);
        share_theme_scrollview = findViewById(R.id.share_theme_scrollview);
        share_theme_button = findViewById(R.id.select_icon_pack_button);
        share_theme_confirm_button = findViewById(R.id.share_theme_confirm_button);
        share_theme_select_tags_button = findViewById(R.id.share_theme_select_tags_button);
        share_theme_select_emui_button = findViewById(R.id.share_theme_select_emui_button);
        send_theme_button = findViewById(R.id.send_theme_button);
        share_theme_preview_cardview = findViewById(R.id.share_theme_preview_cardview);
        share_theme_upload_cardview = findViewById(R.id.share_theme_upload_cardview);
        //check Permissions
        ActivityCompat.requestPermissions(getActivity(), Consts.PERMISSION_STRING_ARRAY, 1);
    }

    private void showFileChooser() {
        //use standard intent to select theme (file manager activity)
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any type is accepted here because the ".hwt" check happens afterwards in
        // readAcrivityResult, where a wrong pick leads to a retry dialog.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // The chosen file comes back through onActivityResult under Consts.FILE_SELECT_CODE.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_theme_to_share)), Consts.FILE_SELECT_CODE);
        } catch (ActivityNotFoundException exception) {
            //ask the user to install a file manager
            Toast.makeText(getContext(), R.string.install_file_manager, Toast.LENGTH_SHORT).show();
        }
    }

    public void share_theme_button_OnClick(View view) {
        // Clearing first means a new pick never mixes with the previous theme's entries,
        // screenshots or temporary files.
        clearActivity();
        showFileChooser();
    }

    private void clearActivity() {
        // runOnUiThread runs the block at once when called on the main thread, so from the click
        // handlers the reset finishes before the chooser opens; from a worker thread it is queued
        // instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenshots_linearlayout.removeAllViews();
                share_theme_info_preview_linearlayout.removeAllViews();
                share_theme_button.setTextColor(getContext().getResources().getColor(android.R.color.black));
                share_theme_select_emui_button.setTextColor(getContext().getResources().getColor(android.R.color.black));
                share_theme_select_tags_button.setTextColor(getContext().getResources().getColor(android.R.color.black));
                share_theme_confirm_button.setTextColor(getContext().getResources().getColor(android.R.color.black));
                send_theme_button.setTextColor(getContext().getResources().getColor(android.R.color.black));

                share_theme_select_emui_button.setText(getString(R.string.select_emui_version));
                share_theme_select_tags_button.setText(getString(R.string.select_tags));

                send_theme_button.setVisibility(View.GONE);
                share_theme_preview_cardview.setVisibility(View.GONE);
                share_theme_upload_cardview.setVisibility(View.GONE);

                // Each piece of per-theme state returns to its initial value, so an upload cannot
                // reuse a tag list, version flag or screenshot count from an earlier theme.
                sendTags = false;
                emuiVersionIsSelected = false;
                themeName = null;
                compressed_images = 0;
                contentValuesList = new ArrayList<>();
                source = null;
                destination = null;

                // Removes the unpacked files of the previous theme; readAcrivityResult also clears
                // and recreates this folder before each load.
                Utils.deleteFiles(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER);
            }
        });
    }

    public void share_theme_confirm_button_OnClick(View view) {
        // The card is made visible through a posted runnable while the slide-in animation starts
        // right away; onAnimationStart highlights the confirm button and scrolls so the upload
        // card comes into view.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.cardview_translate_swipe_left_to_right);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                share_theme_confirm_button.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                scrollDown();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        share_theme_upload_cardview.post(new Runnable() {
            @Override
            public void run() {
                share_theme_upload_cardview.setVisibility(View.VISIBLE);
            }
        });
        share_theme_upload_cardview.startAnimation(animation);
    }

    private void scrollDown() {
        // Posting defers the scroll until pending layout has run, so fullScroll sees a height that
        // includes views just made visible.
        share_theme_scrollview.post(new Runnable() {
            @Override
            public void run() {
                share_theme_scrollview.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    public void share_theme_select_emui_button_OnClick(View view) {
        List<String> chosenEmuiVersion = new ArrayList<>();
        final List<String> versions_list = new ArrayList<>();
        try {
            // The version list comes from a JSON object whose "versions" array holds plain
            // strings; on any failure the list stays empty and the dialog offers no choices.
            JSONObject jsonObj =
                    new JSONObject(Utils.getStringFromLink("http://store.example/projects/hwtf/android_json/versions.json"));
            JSONArray arr = jsonObj.getJSONArray("versions");
            for (int i = 0; i < arr.length(); i++)
                versions_list.add(arr.getString(i));
        } catch (Exception e) {
            Log.e("alert_select_emui", e.getMessage());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // The OK button only closes the dialog; picking an item already stores the version.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setSingleChoiceItems(versions_list.toArray(new String[0]), -1,
                new DialogInterface.OnClickListener() {
                    // item indexes versions_list, so the button text becomes the chosen version
                    // string, which upload later passes to Utils.insertTheme as the version.
                    public void onClick(DialogInterface dialog, final int item) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                share_theme_select_emui_button.setText(versions_list.get(item));
                                share_theme_select_emui_button.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                                emuiVersionIsSelected = true;
                                if (emuiVersionIsSelected) {
                                    send_theme_button.setVisibility(View.VISIBLE);
                                    scrollDown();
                                } else
                                    send_theme_button.setVisibility(View.GONE);
                            }
                        });
                    }
                });
        builder.show();
    }

    private String checkThemeExist() {
        // Sends the title, an empty author and the version through NetworkHelper.sendRequestInRsa
        // under the action "check_theme_exist".
        String response = NetworkHelper.sendRequestInRsa("http://store.example/projects/hwtf/info/v2/contentProvider.php",
                "check_theme_exist",
                NetworkHelper.getCheckThemeExistMapParams(getDescriptionTitle(), getDescriptionAuthor(), getDescriptionVersion()));
        // A null response becomes "1", which callers treat like any one-character reply: the theme
        // is not known to the server. A longer reply is used as the theme id, so "57" ends up as
        // themeid=57 in the upload URL.
        return response != null ? response : "1";
    }

    private boolean checkThemeNameCorrect() {
        // Whole-string match of ASCII letters, digits, whitespace and the listed punctuation:
        // "Dark Blue 2.0" passes, a title with any non-Latin letter fails, and a null name fails
        // without running the pattern.
        return themeName != null && Pattern.matches("[a-zA-Z0-9\\s\\-$+_,:;=?@#|'<>.^*()%!-]+", themeName);
    }

    public void upload_theme_button_OnClick(View view) {
        // The non-cancelable spinner blocks the screen until the worker thread posts its result
        // back and cancels it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.uploading_in_progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread t = new Thread(new Runnable() {
            public void run() {
                String themeid = checkThemeExist();
                // A one-character reply, including the "1" produced for a null response, stops the
                // upload before any file is read.
                if (themeid.length() > 1) {
                    List<File> files = Utils.getFilesFromTemp();
                    boolean hasHwt = false;
                    boolean hasJpg = false;
                    boolean hasXml = false;
                    for (File file : files) {
                        String name = file.getName();
                        // Files are classed by substring with the first match winning, so
                        // "theme.hwt" counts as package, "compressed_1.jpg" as image and
                        // "description.xml" as description; all three kinds must be present to
                        // continue.
                        if (name.contains("hwt")) {
                            hasHwt = true;
                        } else if (name.contains("jpg")) {
                            hasJpg = true;
                        } else if (name.contains("xml")) {
                            hasXml = true;
                        }
                    }
                    if (hasHwt && hasJpg && hasXml) {
                        boolean uploaded = true;
                        // Each file returned by Utils.getFilesFromTemp is posted, not only the
                        // three kinds checked; one IOException marks the upload failed, but the
                        // remaining files are still sent.
                        for (File file : files) {
                            try {
                                uploadFile("http://store.example/projects/hwtf/info/upload.php?title=" + Uri.encode(themeName) + "&themeid=" + themeid, new File(file.getAbsolutePath()));
                            } catch (IOException e) {
                                uploaded = false;
                                Log.e("share_theme", e.getMessage());
                            }
                        }
                        try {
                            // Tags go out as the tag button text, for example "dark,blue", only
                            // when sendTags is set; otherwise an empty string is sent.
                            String tags = "";
                            if (sendTags)
                                tags = share_theme_select_tags_button.getText().toString();
                            // The theme record counts as stored only when Utils.insertTheme
                            // returns exactly "1"; the version sent is the version button text and
                            // compressed_images is the count gathered while loading.
                            uploaded = uploaded && "1".equals(Utils.insertTheme(themeid, themeName, tags, share_theme_select_emui_button.getText().toString(), compressed_images));
                        } catch (Exception e) {
                            uploaded = false;
                        }
                        // Copied into a final local so the UI runnable can read the combined
                        // result.
                        final boolean complete = uploaded;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.cancel();
                                if (!complete) {
                                    showAlert(getString(R.string.error), getString(R.string.theme_not_uploaded), true);
                                    return;
                                }
                                send_theme_button.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                                showAlert(getString(R.string.upload_complete), getString(R.string.upload_complete_desc), true);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.cancel();
                                showAlert(getString(R.string.theme_not_uploaded), getString(R.string.theme_not_uploaded_error_desc), true);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            showAlert(getString(R.string.theme_not_uploaded), getString(R.string.theme_not_uploaded_desc), true);
                        }
                    });
                }
            }
        });

        // A daemon thread does not keep the JVM alive if the app's process is shutting down
        // mid-upload.
        t.setDaemon(true);
        t.start();
    }

    private void showAlert(String title, String message, boolean cancelable) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // One layout serves both success and error alerts; title and message are filled in per
        // call.
        View dialogView = inflater.inflate(R.layout.alert_upload_theme_complete, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
        alertDialog.setCancelable(cancelable);
        ((TextView) dialogView.findViewById(R.id.alert_upload_complete_title_textview)).setText(title);
        ((TextView) dialogView.findViewById(R.id.alert_upload_complete_message_textview)).setText(message);
        // The "another" button restarts the flow: state and temporary folder are cleared, the
        // chooser opens, then the alert closes.
        dialogView.findViewById(R.id.alert_upload_complete_another_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearActivity();
                showFileChooser();
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void share_theme_select_tags_button_OnClick(View view) {
        // Keeps tags in the order they were checked; unchecking removes the first equal entry.
        final List<String> selected_tags = new ArrayList<>();
        final List<String> tags_list = new ArrayList<>();
        try {
            JSONObject jsonObj =
                    new JSONObject(Utils.getStringFromLink("http://store.example/projects/hwtf/android_json/tags.json"));
            JSONArray arr = jsonObj.getJSONArray("tags");
            for (int i = 0; i < arr.length(); i++)
                tags_list.add(arr.getString(i));
        } catch (Exception e) {
            Log.e("alert_select_tags", e.getMessage());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Joins with commas and no trailing comma, so checking "dark" then "blue" yields
                // "dark,blue"; with nothing checked sendTags is cleared and the button keeps its
                // previous text.
                String complete_tags_list = "";
                if (selected_tags.size() == 0) {
                    sendTags = false;
                } else {
                    for (int i = 0; i < selected_tags.size(); ) {
                        complete_tags_list = complete_tags_list + selected_tags.get(i);
                        if (++i < selected_tags.size())
                            complete_tags_list = complete_tags_list + ",";
                    }
                    final String complete_tags_list2 = complete_tags_list;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            share_theme_select_tags_button.setText(complete_tags_list2);
                            share_theme_select_tags_button.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                        }
                    });

                    sendTags = true;
                }
            }

        }).setMultiChoiceItems(tags_list.toArray(new String[0]), null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selected_tags.add(tags_list.get(which));
                        } else if (selected_tags.contains(tags_list.get(which))) {
                            selected_tags.remove(tags_list.get(which));
                        }
                    }
                });

        builder.show();
    }

    public void share_theme_change_button_OnClick(View view) {
        try {
            // Plain assignment, so this name refers to the same list object as contentValuesList
            // and each neutral-button edit changes the field's entries at once.
            final List<ContentValues> tempContentValuesList = contentValuesList;

            final List<String> list = new ArrayList<>();

            for (ContentValues contentValues : tempContentValuesList) {
                // Spinner labels are the entry names in list order, so a spinner position equals
                // the matching list index.
                list.add(contentValues.get("name").toString());
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View dialogView = inflater.inflate(R.layout.alert_change_theme_description, null);

            final Spinner spinner = dialogView.findViewById(R.id.change_theme_desciption_spinner);
            final EditText editText = dialogView.findViewById(R.id.change_theme_description_edittext);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setView(dialogView);

            // Listeners are left null here and set through getButton after show, because getButton
            // returns the buttons only once the dialog is shown and buttons wired that way do not
            // dismiss it, letting the user change several values before saving.
            dialogBuilder.setNeutralButton(R.string.change_value, null);
            dialogBuilder.setPositiveButton(R.string.save_changes, null);

            final AlertDialog alertDialog = dialogBuilder.create();

            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the text currently in the field first, so a value typed but not
                    // applied with the neutral button is still saved.
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).callOnClick();
                    contentValuesList = tempContentValuesList;

                    // Order matters: the on-screen list is refreshed, updateFileDescription
                    // rewrites the description XML in the temporary folder, and
                    // appendDescriptionToHwt then packs that description into the package copy.
                    updateDescription();

                    updateFileDescription();

                    appendDescriptionToHwt();
                    alertDialog.dismiss();
                }
            });

            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPos = spinner.getSelectedItemPosition();

                    // Replaces the entry at the spinner position with a new pair that keeps the
                    // name and takes the value from the text field.
                    ContentValues temp = new ContentValues(2);
                    temp.put("name", spinner.getSelectedItem().toString());
                    temp.put("value", editText.getText().toString());

                    tempContentValuesList.set(currentPos, temp);
                }
            });

            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Loads the selected entry's value into the field, so switching entries
                    // without pressing the neutral button drops what was typed.
                    editText.setText(tempContentValuesList.get(position).get("value").toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            Log.e("share_theme_change_button", e.getMessage());
        }
    }

    private void updateFileDescription() {
        try {
            // The file is rebuilt from contentValuesList alone, so entries removed from the list
            // vanish from the XML.
            File file = new File(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER + File.separator + Consts.DESCRIPTION_XML);
            if (file.exists()) {
                file.delete();
            }
            try (PrintWriter writer = new PrintWriter(file)) {
                writer.println("<?xml version='1.0' encoding='UTF-8' ?>");
                writer.println("<HwTheme>");
                for (ContentValues cv : contentValuesList) {
                    // Each entry becomes an element named after its name with an HTML-escaped
                    // value: name "title" and value "Rock & Roll" give "<title>Rock &amp;
                    // Roll</title>"; names are written as they are.
                    writer.println(String.format("<%s>%s</%s>", cv.get("name"), TextUtils.htmlEncode(cv.getAsString("value")), cv.get("name")));
                }
                writer.println("</HwTheme>");
            }
        } catch (Exception e) {
            Log.e("updateFileDescription", e.getMessage());
        }
    }

    private void updateDescription() {
        // Clearing and adding are both posted to the same view and run in posting order, so old
        // rows disappear before new ones; posting also lets readDataFromHwt call this from its
        // worker thread.
        share_theme_info_preview_linearlayout.post(new Runnable() {
            @Override
            public void run() {
                share_theme_info_preview_linearlayout.removeAllViews();
            }
        });

        for (ContentValues cv : contentValuesList) {
            final TextView textView = new TextView(getContext());
            // One row per entry, for example "title: Night".
            textView.setText(cv.get("name") + ": " + cv.get("value"));
            share_theme_info_preview_linearlayout.post(new Runnable() {
                @Override
                public void run() {
                    share_theme_info_preview_linearlayout.addView(textView);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is loaded when the chooser is cancelled or the request code is another one.
        if (resultCode == RESULT_OK && requestCode == Consts.FILE_SELECT_CODE) {
            readAcrivityResult(data, false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void readAcrivityResult(final Intent data, final boolean fromShareIntent) {
        // Shown on the calling thread; the worker cancels it once the package is read or rejected.
        final ProgressDialog progerss_dialog = new ProgressDialog(getContext());
        progerss_dialog.setMessage(getString(R.string.loading_in_progress));
        progerss_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progerss_dialog.setCanceledOnTouchOutside(false);
        progerss_dialog.setCancelable(false);
        progerss_dialog.show();

        Log.d("onActivityResult", "readResult");
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Empties and recreates the temporary folder so each load starts with only
                    // this package's files.
                    Utils.deleteFiles(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER);
                    Utils.createDir(Utils.getExternalPath(), Consts.TEMP_FOLDER);

                    Uri content_describer;
                    String src;
                    // Shared content arrives in EXTRA_STREAM, while chooser results carry the Uri
                    // in getData.
                    if (fromShareIntent) {
                        content_describer = data.getParcelableExtra(Intent.EXTRA_STREAM);
                        src = content_describer.getPath();
                    } else {
                        content_describer = data.getData();
                        src = content_describer.getPath();
                    }
                    Log.d("onActivityResult", "content_describer : " + content_describer + " src : " + src);

                    //drop the /root part of the path
                    if (src.contains("/root")) {
                        // For example "/root/storage/emulated/0/a.hwt" becomes
                        // "/storage/emulated/0/a.hwt".
                        src = src.replace("/root", "");
                    }
                    //map "/document/<volume>:<path>" to "/storage/<volume>/<path>"
                    if (src.contains(":") && src.contains("/document")) {
                        // For example "/document/primary:Themes/a.hwt" becomes
                        // "/storage/primary/Themes/a.hwt"; every colon in the path is replaced,
                        // not only the first.
                        src = src.replace("/document", "/storage");
                        src = src.replace(":", "/");
                    }

                    source = new File(src);

                    // Name and copy target guessed from the Uri's last segment, kept only when
                    // FileUtils.contentToFile returns null.
                    String theme_name = content_describer.getLastPathSegment();
                    destination = new File(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER + File.separator + theme_name);
                    String path = FileUtils.contentToFile(getContext(), content_describer);
                    // When contentToFile yields a path, its last segment names the theme and that
                    // path becomes the source, overriding the guess above.
                    if (path != null) {
                        theme_name = path.substring(path.lastIndexOf("/") + 1);
                        destination = new File(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER + File.separator + theme_name);
                        source = new File(path);
                    }

                    // A substring test, so "x.hwt" and also "x.hwt.bak" pass; anything else shows
                    // a dialog offering another pick, while "no" or cancelling closes the
                    // activity.
                    if (!theme_name.contains(".hwt")) {
                        progerss_dialog.cancel();
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.wrong_file)
                                .setMessage(R.string.choose_hwt_file);

                        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showFileChooser();
                            }
                        });

                        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });

                        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                getActivity().finish();
                            }
                        });

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialogBuilder.show();
                            }
                        });
                    } else {
                        // readDataFromHwt runs on this worker thread and fills contentValuesList
                        // and themeName, which the name check just below depends on.
                        readDataFromHwt(Uri.fromFile(source));
                        progerss_dialog.cancel();
                        // A title that fails checkThemeNameCorrect ends the load with an alert,
                        // and the preview card is not shown.
                        if (checkThemeNameCorrect()) {
                            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.cardview_translate_swipe_right_to_left);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            share_theme_button.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
                                            scrollDown();
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // After the card slides in, a separate thread asks the server
                                    // about the theme; a one-character reply shows the
                                    // theme_not_uploaded_first alert.
                                    Thread t = new Thread(new Runnable() {
                                        public void run() {
                                            if (checkThemeExist().length() == 1) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showAlert(getString(R.string.theme_not_uploaded_first), getString(R.string.theme_not_uploaded_desc), true);
                                                    }
                                                });
                                            }
                                        }
                                    });

                                    t.start();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            // Visibility and animation go through post because this code runs on
                            // the worker thread.
                            share_theme_preview_cardview.post(new Runnable() {
                                @Override
                                public void run() {
                                    share_theme_preview_cardview.setVisibility(View.VISIBLE);
                                    share_theme_preview_cardview.startAnimation(animation);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message = "Theme name contains invalid characters.\nPlese, use only latin characters, numbers and some special characters";
                                    showAlert(getString(R.string.theme_not_uploaded_first), message, true);
                                }
                            });
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.e("onActivityResult", e.getMessage());
        }
    }

    private void readDataFromHwt(Uri src) {
        try {
            // Utils.unpackHwt extracts the package into the temporary folder; on false the package
            // is rejected with a non-cancelable dialog offering another file or leaving.
            if (Utils.unpackHwt(getContext(), src)) {
                try {
                    // Reads the unpacked description XML and parses it into name/value entries,
                    // replacing the previous list.
                    contentValuesList = Utils.parseXmlString(Utils.prepareXpp(Utils.readXmlFromFile(getContext())));

                    if (!contentValuesList.isEmpty()) {
                        updateDescription();

                        // The title becomes themeName only when at least one entry was parsed;
                        // with an empty list themeName keeps its earlier value, which is null
                        // after clearActivity.
                        themeName = getDescriptionTitle();

                        Log.i("read_data_from_hwt", "NameIsCorrect " + checkThemeNameCorrect());
                    }
                } catch (Exception e) {
                    Log.e("read_data_from_hwt", e.getMessage());
                }
            } else {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(R.string.error)
                        .setMessage(R.string.wrong_theme_package)
                        .setNeutralButton(R.string.select_another_theme, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showFileChooser();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialogBuilder.show();
                    }
                });

            }
            // Names the copy after the title, so "Night" gives "Night.hwt" and a null title gives
            // "null.hwt" by string concatenation; this also runs after a failed unpack.
            destination = new File(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER + File.separator + themeName + ".hwt");
            // The copy is made only when the canonical target stays inside the temporary folder,
            // so a title such as "../x" resolving outside it skips the copy.
            if (isInsideDirectory(new File(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER), destination)) {
                Utils.copy(source, destination);
            }

            // The count restarts on every load and grows by one per screenshot shown.
            compressed_images = 0;
            try {
                final List<File> currentFileList = Utils.getFilesList(new File(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER));
                for (final File currentFile : currentFileList) {
                    String path = currentFile.getPath();
                    // Only paths containing both "compressed" and ".jpg" are previewed and
                    // counted, such as "preview/compressed_1.jpg".
                    if (path.contains("compressed") && path.contains(".jpg")) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(currentFile.getAbsolutePath());
                            final ImageView imageView = new ImageView(getContext());
                            imageView.setImageBitmap(bitmap);
                            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageView.setAdjustViewBounds(true);
                            imageView.setPadding(Consts.SEND_THEME_PADDING_IMAGES, 0, Consts.SEND_THEME_PADDING_IMAGES, 0);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            imageView.setLayoutParams(layoutParams);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    screenshots_linearlayout.addView(imageView);
                                }
                            });
                            // Reached only when building the view threw nothing, so a file that
                            // fails here is neither shown nor counted.
                            compressed_images++;
                        } catch (Exception e) {
                            Log.e("read_data_from_hwt", e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("read_data_from_hwt", e.getMessage());
            }

        } catch (Exception e) {
            Log.e("read_data_from_hwt", e.getMessage());
        }
    }

    private String getDescriptionTitle() {
        for (ContentValues cv : contentValuesList) {
            // Case-insensitive name match where the first hit wins; null when absent, which makes
            // checkThemeNameCorrect return false.
            if (cv.get("name").toString().equalsIgnoreCase("title")) {
                return cv.get("value").toString();
            }
        }
        return null;
    }

    private String getDescriptionAuthor() {
        // The author is always an empty string in the existence check.
        return "";
    }

    public String getDescriptionVersion() {
        for (ContentValues cv : contentValuesList) {
            // Same lookup for "version", returning an empty string rather than null when absent.
            if (cv.get("name").toString().equalsIgnoreCase("version")) {
                return cv.get("value").toString();
            }
        }
        return "";
    }

    private void appendDescriptionToHwt() {
        try {
            // Same file name readDataFromHwt gave the package copy, with the same canonical-path
            // check before touching it.
            File hwtFile = new File(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER + File.separator + themeName + ".hwt");
            if (!isInsideDirectory(new File(Utils.getExternalPath() + File.separator + Consts.TEMP_FOLDER), hwtFile)) {
                return;
            }
            File oldHwtFile = new File(hwtFile.getPath() + ".old");
            // The package is renamed to ".old" and read from there; if the rename fails nothing is
            // changed.
            if (!hwtFile.renameTo(oldHwtFile)) {
                return;
            }
            ZipInputStream zis = new ZipInputStream(new FileInputStream(oldHwtFile));
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(hwtFile));
            // The new description is written as the first entry, and the loop skips any entry with
            // that name, so the result holds exactly one description.
            ZipEntry ze = new ZipEntry(Consts.DESCRIPTION_XML);
            zos.putNextEntry(ze);
            zos.write(Utils.readXmlFromFile(getContext()).getBytes());
            zos.closeEntry();
            // Every other entry is copied byte for byte in 8192-byte chunks under its original
            // name; only the name is carried into the new ZipEntry, so metadata such as timestamps
            // is not kept.
            byte[] buffer = new byte[8192];
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().equals(Consts.DESCRIPTION_XML)) {
                    continue;
                }
                zos.putNextEntry(new ZipEntry(ze.getName()));
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
            }
            zis.close();
            zos.close();
            // The .old file is deleted only when both streams closed without an exception.
            oldHwtFile.delete();
        } catch (Exception e) {
        }
    }

    private void uploadFile(String path, File file) throws IOException {
        // Builds a multipart form with a "file" part holding the file's name and contents typed
        // text/plain, plus one fixed extra field.
        OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("text/plain"), file))
                .addFormDataPart("other_field", "other_field_value")
                .build();

        Request request = new Request.Builder()
                .url(path)
                .post(requestBody)
                .build();

        // execute blocks the calling thread, so callers run this off the main thread; only an
        // IOException counts as failure, and the HTTP status message is just logged.
        Response response = client.newCall(request).execute();
        Log.i("upload_file", response.message());

    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // The trailing separator stops a sibling with a common prefix from passing: base
        // "/sd/temp/" rejects "/sd/temp2/a.hwt", which the bare prefix "/sd/temp" would accept;
        // canonical paths resolve ".." first.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Both helpers return this activity instance, used wherever a Context or Activity is needed
     * above.
     */
    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }
}
