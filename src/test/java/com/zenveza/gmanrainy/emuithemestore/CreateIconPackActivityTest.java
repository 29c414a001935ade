/*
 * Robolectric tests drive CreateIconPackActivity through its real views and dialogs: they pick the
 * one listed icon pack, change options in the settings dialog, and create a theme, then open the
 * .hwt zip written to emulated external storage. Each test gets a fresh activity after
 * IconPackStandIn.install has run against the application. The helpers pick, assertRepacker and
 * repacker all work on the shared activity field. Work the activity finishes asynchronously is
 * awaited with idle and waitFor from ServerTestBase. Private state of the activity's iconRepacker
 * field is read by reflection, so the tests can check settings that have no view of their own.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zenveza.gmanrainy.emuithemestore.ServerTestBase.idle;
import static com.zenveza.gmanrainy.emuithemestore.ServerTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerView;

import com.zenveza.gmanrainy.emuithemestore.activity.CreateIconPackActivity;
import com.zenveza.gmanrainy.emuithemestore.iconrepacker.IconPack;
import com.zenveza.gmanrainy.emuithemestore.utils.FileUtils;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import standin.IconPackStandIn;

@RunWith(RobolectricTestRunner.class)
public class CreateIconPackActivityTest {
    /**
     * Rebuilt before every test by installPackAndStart, so no dialog or repacker state carries
     * over between tests.
     */
    private CreateIconPackActivity activity;

    @Before
    public void installPackAndStart() throws Exception {
        // Runs before the activity is built, so the pack is already in place when setup() drives
        // the activity through its lifecycle.
        IconPackStandIn.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(CreateIconPackActivity.class).setup().get();
    }

    /**
     * Opens the pack chooser, checks its one row, clicks it and blocks until the select button's
     * text is rewritten. Every test that needs a chosen pack calls this first.
     */
    private void pick() {
        activity.findViewById(R.id.select_icon_pack_button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(1, list.getAdapter().getCount());
        Button row = (Button) list.getAdapter().getView(0, null, list);
        assertEquals("Stand-in Icons", row.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, so this checks that the row shows
        // the pack's icon beside its name.
        assertNotNull(row.getCompoundDrawables()[0]);
        list.performItemClick(row, 0, 0);
        final Button select = activity.findViewById(R.id.select_icon_pack_button);
        // The select button is relabelled asynchronously as the name, a newline and an icon count,
        // so this polls instead of asserting right away.
        waitFor(() -> select.getText().toString().startsWith("Stand-in Icons\n"));
    }

    @Test
    public void recycledRowShowsItsOwnPackAndCreateBeforeAPickStartsNothing() throws Exception {
        activity.findViewById(R.id.select_icon_pack_button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // A button already holding another pack's text is passed as the convertView, to check that
        // the adapter overwrites recycled rows rather than keeping their old text.
        Button recycled = new Button(activity);
        recycled.setText("Other Pack");
        Button row = (Button) list.getAdapter().getView(0, recycled, list);
        assertEquals("Stand-in Icons", row.getText().toString());
        assertNotNull(row.getCompoundDrawables()[0]);
        dialog.dismiss();

        // Clicking create with no pack chosen must open nothing: had it shown a progress dialog,
        // that dialog would be the latest and still showing.
        activity.findViewById(R.id.create_icon_pack_button).performClick();
        // Gives any background work time to start and post to the main looper before the looper is
        // drained.
        Thread.sleep(500);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickFillsPreviewWithUpTo50Icons() {
        pick();
        Button select = activity.findViewById(R.id.select_icon_pack_button);
        // The pack has 52 icons, but the preview adapter holds only 50, so the preview is capped
        // at 50 of them.
        assertEquals("Stand-in Icons\n(Icons: 52)", select.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_icon_pack_cardview).getVisibility());
        RecyclerView preview = activity.findViewById(R.id.preview_icon_pack_recyclerview);
        assertEquals(50, preview.getAdapter().getItemCount());
        assertTrue(preview.getChildCount() > 0);
    }

    @Test
    public void settingsShowDependentSwitchesAndReachRepacker() {
        activity.findViewById(R.id.create_icon_pack_settings_button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Switch mask = dialog.findViewById(R.id.use_mask_switch);
        Switch autoMask = dialog.findViewById(R.id.use_auto_create_mask_switch);
        Switch custom = dialog.findViewById(R.id.use_custom_background_switch);
        Switch autoShape = dialog.findViewById(R.id.use_auto_create_mash_background_switch);
        ImageView preview = dialog.findViewById(R.id.background_preview_imageview);
        ColorPickerView picker = dialog.findViewById(R.id.cpv_color_picker_view);
        // Dependent switches start hidden and appear only once their parent switch (mask,
        // background) is turned on.
        assertEquals(View.GONE, autoMask.getVisibility());
        assertEquals(View.GONE, custom.getVisibility());

        ((Switch) dialog.findViewById(R.id.use_only_for_installed_apps_switch)).setChecked(true);
        mask.setChecked(true);
        assertEquals(View.VISIBLE, autoMask.getVisibility());
        autoMask.setChecked(true);
        ((Switch) dialog.findViewById(R.id.use_background_switch)).setChecked(true);
        assertEquals(View.VISIBLE, custom.getVisibility());
        custom.setChecked(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.custom_icon_constraintlayout).getVisibility());
        assertEquals(View.VISIBLE, autoShape.getVisibility());

        // The preview is a GradientDrawable whose two colours are the top and bottom colour. With
        // a single colour both are set, giving RED, RED.
        picker.setColor(Color.RED, true);
        GradientDrawable shape = (GradientDrawable) preview.getDrawable();
        assertArrayEquals(new int[]{Color.RED, Color.RED}, shape.getColors());
        ((RadioButton) dialog.findViewById(R.id.gradient_color_radio)).setChecked(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.gradient_radio_group).getVisibility());
        picker.setColor(Color.BLUE, true);
        ((RadioButton) dialog.findViewById(R.id.bot_color_radio)).setChecked(true);
        picker.setColor(Color.GREEN, true);
        assertArrayEquals(new int[]{Color.BLUE, Color.GREEN}, shape.getColors());
        ((SeekBar) dialog.findViewById(R.id.background_corner_seekbar)).setProgress(20);
        // Corner seekbar progress maps straight to the radius: 20 gives 20f. Only the first corner
        // is checked.
        assertEquals(20f, shape.getCornerRadii()[0], 0f);
        ((SeekBar) dialog.findViewById(R.id.background_transparent_seekbar)).setProgress(55);
        // Transparency progress 55 is expected to give alpha 200, which pins the mapping from
        // progress to shape alpha.
        assertEquals(200, shape.getAlpha());
        autoShape.setChecked(true);
        // Argument order follows the field array in assertRepacker, so all six repacker flags are
        // on at this point.
        assertRepacker(true, true, true, true, true, true);
        assertEquals(Color.BLUE, (int) repacker("topColor"));
        assertEquals(Color.GREEN, (int) repacker("botColor"));

        // Turning the mask off must also uncheck and hide the auto-mask switch, which the second
        // assertRepacker call sees as tryCreateMaskImage false.
        mask.setChecked(false);
        assertFalse(autoMask.isChecked());
        assertEquals(View.GONE, autoMask.getVisibility());
        assertRepacker(true, false, false, true, true, true);

        // The looper is idled on both sides of dismiss so that whatever the dismissal posts runs
        // before the repacker's custom background bitmap is read.
        idle();
        dialog.dismiss();
        idle();
        Bitmap background = repacker("customBackgroundBitmap");
        assertEquals("192x192", background.getWidth() + "x" + background.getHeight());
    }

    @Test
    public void createWritesThemeOfInstalledAppsIcons() throws Exception {
        pick();
        activity.findViewById(R.id.create_icon_pack_settings_button).performClick();
        idle();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Turns on installed-apps only, mask, background and custom background, which decides
        // which entries the icons archive must hold below.
        for (int id : new int[]{R.id.use_only_for_installed_apps_switch, R.id.use_mask_switch,
                R.id.use_background_switch, R.id.use_custom_background_switch}) {
            ((Switch) settings.findViewById(id)).setChecked(true);
        }
        idle();
        settings.dismiss();
        idle();

        activity.findViewById(R.id.create_icon_pack_button).performClick();
        List<String> messages = new ArrayList<>();
        // one task at a time, to see each message the worker hands the progress dialog
        for (int i = 0; i < 6000 && (messages.isEmpty() || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown instanceof ProgressDialog) messages.add(shadowOf((ProgressDialog) shown).getMessage().toString());
            Thread.sleep(10);
        }
        assertEquals(activity.getString(R.string.wait_converting_icons), messages.get(0));
        // "0/52" is the progress counter at its start, over the pack's 52 icons.
        // messages.toString() is the failure text, so the actual messages are shown.
        assertTrue(messages.toString(), messages.contains("0/52"));
        assertEquals(activity.getString(R.string.wait_packing_icons), messages.get(messages.size() - 1));
        idle();
        TextView done = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_alert_dialog_message_textview);
        assertEquals(activity.getString(R.string.converting_icons_done), done.getText().toString());
        // temp files gone, the icons folder kept for the next theme
        assertArrayEquals(new String[]{"iconsTemp"}, new File(Environment.getExternalStorageDirectory(), "EMUIThemeStore").list());

        // The theme file is named after the pack's display name plus .hwt in the themes folder.
        ZipFile theme = new ZipFile(FileUtils.getThemesFolderFullPath() + "Stand-in Icons.hwt");
        Scanner description = new Scanner(theme.getInputStream(theme.getEntry("description.xml")), "UTF-8");
        // The delimiter \A makes the Scanner return the whole stream as one token.
        assertTrue(description.useDelimiter("\\A").next().contains("<title>Stand-in Icons</title>"));
        // The icons entry is itself a zip nested inside the .hwt, so it is read with a
        // ZipInputStream.
        ZipInputStream icons = new ZipInputStream(theme.getInputStream(theme.getEntry("icons")));
        Set<String> names = new TreeSet<>();
        for (ZipEntry e; (e = icons.getNextEntry()) != null; ) {
            names.add(e.getName());
        }
        // Of the 52 icons only two survive the installed-apps filter. The rest are config.xml plus
        // the mask and background images that the enabled switches add.
        assertEquals(new TreeSet<>(Arrays.asList("com.android.contacts.activities.DialtactsActivity.png",
                "com.zenveza.gmanrainy.emuithemestore.png", "config.xml", "icon_background_01.png",
                "icon_mask.png")), names);
    }

    @Test
    public void themeHoldsOnlyThisPacksIconsAndItsNameAsWritten() throws Exception {
        pick();
        // A leftover png is planted in iconsTemp before creating, to prove that files from an
        // earlier run do not leak into this theme.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "EMUIThemeStore/iconsTemp/com.example.earlier.png").createNewFile());
        HashMap<String, IconPack> packs = repacker("iconPackHashMap");
        // Renaming the pack inside the repacker's map changes both the archive name and the title
        // written. The ampersand checks that the name read back through Utils.parseXmlString is
        // exactly the one set.
        packs.values().iterator().next().name = "Rain & Sun";
        activity.findViewById(R.id.create_icon_pack_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_alert_dialog_message_textview) != null);

        ZipFile theme = new ZipFile(FileUtils.getThemesFolderFullPath() + "Rain & Sun.hwt");
        Scanner description = new Scanner(theme.getInputStream(theme.getEntry("description.xml")), "UTF-8");
        assertEquals("Rain & Sun", Utils.parseXmlString(Utils.prepareXpp(description.useDelimiter("\\A").next())).get(0).get("value"));
        ZipInputStream icons = new ZipInputStream(theme.getInputStream(theme.getEntry("icons")));
        int count = 0;
        for (ZipEntry e; (e = icons.getNextEntry()) != null; count++) {
            assertFalse(e.getName(), e.getName().equals("com.example.earlier.png"));
        }
        // Ensures the archive actually had entries, so the loop's check was not passed vacuously.
        assertTrue(count > 1);
    }

    /**
     * values must have at least six entries, in the same order as fields, or the loop throws
     * ArrayIndexOutOfBoundsException. Each field name is used as the assertion message.
     */
    private void assertRepacker(boolean... values) {
        String[] fields = {"useOnlyForInstalledApps", "useMaskImage", "tryCreateMaskImage",
                "useBackgrondImage", "useCustomBackground", "tryCreateMashBackground"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], values[i], repacker(fields[i]));
        }
    }

    /**
     * Reads a private field of the activity's private iconRepacker by reflection. T is inferred at
     * the call site, so a wrong type shows up as a ClassCastException where the result is used.
     */
    private <T> T repacker(String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "iconRepacker"), field);
    }
}
