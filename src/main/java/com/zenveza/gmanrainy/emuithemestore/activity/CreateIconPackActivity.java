/*
 * Lets the user pick an installed icon pack, preview its icons in a five-column grid, and convert
 * it with IconRepacker. The pack list and preview come from the repacker, and a pack's position in
 * the selector list is the id passed back to it. Conversion runs on a background thread. Its
 * callbacks drive one ProgressDialog that the activity shares with the repacker, and each dialog
 * change is posted to the UI thread. When packing finishes, the temp folder is emptied and a
 * completion dialog is shown. A separate settings dialog forwards each switch change straight to
 * the repacker.
 */
package com.zenveza.gmanrainy.emuithemestore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import com.zenveza.gmanrainy.emuithemestore.CustomAlertDialog;
import com.zenveza.gmanrainy.emuithemestore.R;
import com.zenveza.gmanrainy.emuithemestore.consts.Consts;
import com.zenveza.gmanrainy.emuithemestore.iconrepacker.IconPackManager;
import com.zenveza.gmanrainy.emuithemestore.iconrepacker.IconPackSettingsAlert;
import com.zenveza.gmanrainy.emuithemestore.iconrepacker.IconPackSettingsCallback;
import com.zenveza.gmanrainy.emuithemestore.iconrepacker.IconRepacker;
import com.zenveza.gmanrainy.emuithemestore.utils.LocaleHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import java.io.File;
import java.util.HashMap;

public class CreateIconPackActivity extends AppCompatActivity {
    final String TAG = "CreateIconPackActivity";
    /**
     * Passed as the count argument to getIconsPreview each time a pack is picked in the selector.
     */
    private static final int MAX_PREVIEW_COUNT = 50;
    /**
     * Created in init and handed to IconRepacker as well, so both the activity helpers and the
     * repacker work on this same dialog.
     */
    private ProgressDialog progressDialog;
    private IconRepacker iconRepacker;

    private Button select_icon_pack_button;
    private RecyclerView preview_icon_pack_recyclerview;
    private CardView preview_icon_pack_cardview;
    private ImageButton create_icon_pack_settings_button;
    private Button create_icon_pack_button;
    /**
     * Built lazily on the first opening of the selector dialog and kept for later openings.
     */
    private IconPackManager iconPackManager;

    /**
     * Stays -1 until a pack is picked in the selector; until then createIconPack does nothing.
     * Otherwise it passes the value here to iconRepacker.
     */
    private int selectedIconPackId = -1;

    /**
     * Looks up views with findViewById, so it only works after setContentView, which is why
     * onCreate calls it second.
     */
    private void init(){
        progressDialog = new ProgressDialog(getContext());
        // These callbacks can arrive on the worker thread started in createIconPack, so every UI
        // change in them goes through runOnUiThread, directly or via the dialog helpers.
        iconRepacker=new IconRepacker(getContext(), progressDialog, new IconRepacker.IconRepackerCallback() {
            @Override
            public void unpackStarted() {
                showProgressDialog(getString(R.string.wait_converting_icons));
            }

            @Override
            public void unpackProgress(int fileId, int fileCount) {
                // For example, fileId 12 and fileCount 40 show the message "12/40" in the progress
                // dialog.
                updateProgressDialogMessage(fileId+"/"+fileCount);
            }

            @Override
            public void packToThemeStarted() {
                updateProgressDialogMessage(getString(R.string.wait_packing_icons));
            }

            @Override
            public void packIsFinished() {
                // Runs on the callback's thread before the dialog is dismissed, so the progress
                // dialog stays up while temp files are deleted.
                clearTempFolder();
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext(),
                                getString(R.string.complete),
                                getString(R.string.converting_icons_done));
                        customAlertDialog.addButton(getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                customAlertDialog.dismiss();
                            }
                        }).show();
                    }
                });
            }
        });
        select_icon_pack_button=findViewById(R.id.select_icon_pack_button);
        preview_icon_pack_recyclerview=findViewById(R.id.preview_icon_pack_recyclerview);
        preview_icon_pack_cardview=findViewById(R.id.preview_icon_pack_cardview);
        create_icon_pack_settings_button=findViewById(R.id.create_icon_pack_settings_button);
        create_icon_pack_button=findViewById(R.id.create_icon_pack_button);

        // Five columns, so a preview of 50 icons fills ten rows.
        preview_icon_pack_recyclerview.setLayoutManager(new GridLayoutManager(getContext(),5));
        // The adapter belongs to the repacker, so the grid shows whatever the repacker loads into
        // it and the activity never fills it directly.
        preview_icon_pack_recyclerview.setAdapter(iconRepacker.getRecyclerViewAdapter());

        select_icon_pack_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showSelectIconPackAlertDialog();
            }
        });

        create_icon_pack_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createIconPack();
            }
        });

        create_icon_pack_settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconPackSettingsAlert();
            }
        });
    }
    /**
     * Builds the temp path from external storage and Consts.TEMP_FOLDER, then deletes each path
     * that Utils.getListFiles returns. Only listed entries are removed, and the folder itself is
     * left in place.
     */
    private void clearTempFolder(){
        File tempFolder = new File(Environment.getExternalStorageDirectory() + File.separator + Consts.TEMP_FOLDER);
        String ListFiles[]=Utils.getListFiles(tempFolder);
        for (int i=0;i<ListFiles.length;i++){
            File tempFile=new File(ListFiles[i]);
            // Skips entries that no longer exist, so a path removed in the meantime does not reach
            // delete.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }
    private void showIconPackSettingsAlert(){
        // Each switch callback passes its new value to the repacker as soon as it changes.
        // finishBitmap hands over the chosen custom background bitmap.
        new IconPackSettingsAlert(getContext(), new IconPackSettingsCallback() {
            @Override
            public void useOnlyForInstalledApps(boolean value) {
                iconRepacker.setUseOnlyForInstalledApps(value);
            }

            @Override
            public void useMaskSwitchChanged(boolean value) {
                iconRepacker.setUseMask(value);
            }

            @Override
            public void useAutoCreateMaskSwitchChanged(boolean value) {
                iconRepacker.setAutoCreateMask(value);
            }

            @Override
            public void useBackgroundSwitchChanged(boolean value) {
                iconRepacker.setUseBackground(value);
            }

            @Override
            public void useCustomBackgroundSwitchChanged(boolean value) {
                iconRepacker.setUseCustomBackground(value);
            }

            @Override
            public void useAutoCreateShapeBackgroundSwitchChanged(boolean value,int actionType,int color) {
                iconRepacker.setAutoCreateMashBackground(value,actionType,color);
            }

            @Override
            public void finishBitmap(Bitmap bitmap) {
                iconRepacker.setCustomBackgroundBitmap(bitmap);
            }
        });
    }
    private void showSelectIconPackAlertDialog(){
        if (iconPackManager==null){
            iconPackManager=new IconPackManager(getContext());
        }
        // Rebuilt from iconRepacker.getIconPacksList on every opening, so the list positions match
        // the indexes the repacker expects.
        final IconPackSelectorAdapter iconPackSelectorAdapter = new IconPackSelectorAdapter(getContext(),R.layout.icon_pack_item_view);
        for (HashMap<String,String> iconPackData:iconRepacker.getIconPacksList()) {
            iconPackSelectorAdapter.add(iconPackData);
        }

        final AlertDialog alertDialog=new AlertDialog.Builder(getContext())
                .setTitle(R.string.select_icon_pack)
                .setAdapter(iconPackSelectorAdapter, null)
                .create();
        alertDialog.getListView().setDivider(getContext().getResources().getDrawable(android.R.color.transparent));
        // The transparent divider with height 10 acts as spacing between pack buttons.
        alertDialog.getListView().setDividerHeight(10);
        alertDialog.getListView().setPadding(10,0,10,0);
        alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                Log.i(TAG,"pos:"+position);
                // Loading the preview on a separate thread keeps the UI thread free. Every view
                // change made from this thread is posted back with View.post.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The card is made visible as soon as loading begins, not after the
                        // preview finishes.
                        preview_icon_pack_cardview.post(new Runnable() {
                            @Override
                            public void run() {
                                preview_icon_pack_cardview.setVisibility(View.VISIBLE);
                            }
                        });
                        // Blocks this worker thread until the repacker has loaded the preview for
                        // this position.
                        iconRepacker.getIconsPreview(position,MAX_PREVIEW_COUNT);
                        // Assigned only after the preview loads. A create press during loading
                        // still uses the previous id, and does nothing on the first pick.
                        selectedIconPackId=position;
                        select_icon_pack_button.post(new Runnable() {
                            @Override
                            public void run() {
                                // Looked up again on the UI thread. If the position has no item,
                                // the null check leaves the button text unchanged but still
                                // dismisses the dialog.
                                final HashMap<String,String> selectedIconPackData=iconPackSelectorAdapter.getItem(position);
                                if (selectedIconPackData!=null){
                                    // For a pack named "Pack" with 120 icons, the text is "Pack",
                                    // a newline, then "(<icons_count label>: 120)".
                                    select_icon_pack_button.setText(
                                            String.format("%s\n(%s: %s)",
                                                    selectedIconPackData.get("name"),
                                                    getString(R.string.icons_count),
                                                    iconRepacker.getIconsCount(position)
                                            )
                                    );
                                }
                                // The selector closes only here, after the preview has loaded and
                                // the button text is set.
                                alertDialog.dismiss();
                            }
                        });
                    }
                }).start();
            }
        });
        final Window window = alertDialog.getWindow();
        // The animation style and background are applied before show so they take effect on the
        // first display.
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.DialogThemeWithAnimation;
            window.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.screenshots_alert_dialog_bg));
        }
        alertDialog.show();
    }
    /**
     * Each item is a map whose "name" key gives the button label and whose "packageName" key is
     * used to look up the app icon.
     */
    private class IconPackSelectorAdapter extends ArrayAdapter<HashMap<String,String>> {

        public IconPackSelectorAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HashMap<String,String> iconPackItem=getItem(position);

            // A recycled convertView is reused as the Button; otherwise icon_pack_item_view is
            // inflated, so that layout's root must be a Button.
            Button button = (Button) convertView;
            if (convertView == null) {
                button = (Button) LayoutInflater.from(getContext()).inflate(R.layout.icon_pack_item_view, null);
            }
            button.setText(iconPackItem.get("name"));
            // Clears any drawable left on a recycled button, so a failed icon lookup below shows
            // text only and not another pack's icon.
            button.setCompoundDrawables(null, null, null, null);

            try {
                // PackageManager.getApplicationIcon throws NameNotFoundException for a package
                // that is not installed. The catch logs it and the button keeps its text only.
                Drawable img = getPackageManager().getApplicationIcon(iconPackItem.get("packageName"));
                double scale=0.5;
                int offset=30;
                // For a 192x192 icon at scale 0.5, the bounds become (30, 0, 126, 96): 96 pixels
                // square, shifted 30 pixels right.
                int heightScale = (int) (img.getIntrinsicHeight() * scale);
                int widthScale = (int) (img.getIntrinsicWidth() * scale);
                img.setBounds(offset, 0, widthScale+offset, heightScale);
                button.setCompoundDrawables(img, null, null, null);
                button.setCompoundDrawablePadding(100);
            }
            catch (Exception ex){
                Log.e(TAG,ex.getMessage());
            }
            return button;
        }

    }
    /**
     * Does nothing until a pack has been picked. Otherwise it starts unpacking on a new thread,
     * and progress comes back through the repacker callbacks set up in init.
     */
    private void createIconPack(){
        if (selectedIconPackId == -1) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                iconRepacker.unpackIcons(selectedIconPackId);
            }
        }).start();
    }
    private void showProgressDialog(final String title){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(title);
                // Indeterminate, because progress is shown as "n/total" text in the message, not
                // on a bar.
                progressDialog.setIndeterminate(true);
                progressDialog.show();
            }
        });
    }
    private void updateProgressDialogMessage(final String title){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Message updates are dropped unless the dialog is showing, so an update arriving
                // after dismissal does not change it.
                if (progressDialog.isShowing()){
                    progressDialog.setMessage(title);
                }
            }
        });
    }
    private void dismissProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog!=null) {
                    progressDialog.dismiss();
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_icon_pack);
        init();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the locale from LocaleHelper, so getString calls in this
        // activity resolve against that locale.
        super.attachBaseContext(LocaleHelper.wrap(newBase,LocaleHelper.getLocaleForSet(newBase)));
    }
    /**
     * getActivity and getContext return the activity itself, so the anonymous classes above can
     * reach it without a qualified this.
     */
    private Activity getActivity(){
        return this;
    }
    private Context getContext(){
        return this;
    }
}
