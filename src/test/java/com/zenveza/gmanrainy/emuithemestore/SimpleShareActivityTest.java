/*
 * Exercises the theme-sharing screen end to end. A .hwt zip is built in Download and handed to the
 * activity through a chooser result or a share intent. The test then waits while the activity
 * copies it into its temp folder, reads description.xml and shows title, author and version rows
 * and the preview screenshots. Later tests edit a field, choose version and tags from
 * server-filled lists, upload, then search with the app's ThemesLoader and compare the served
 * files byte for byte with the temp copies. settle() moves the main looper's clock while sleeping
 * real time so background work and animations can finish, and shown() finds outcome dialogs by
 * their exact text.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenveza.gmanrainy.emuithemestore.activity.SimpleShareActivity;
import com.zenveza.gmanrainy.emuithemestore.enums.ThemeEnum;
import com.zenveza.gmanrainy.emuithemestore.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SimpleShareActivityTest extends ServerTestBase {
    /** A file of the activity's temp folder. */
    static File temp(String name) {
        // The activity's working folder, where it keeps the .hwt renamed after its title,
        // description.xml, and the thumbnail and preview images the upload sends.
        return new File(Environment.getExternalStorageDirectory(), "EMUIThemeStore/" + name);
    }

    /** A file in Download: a zip of description.xml for title (none when title is null) and two images in preview/. */
    static File hwt(String name, String title) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        // mkdirs creates Download under the storage root when it is absent and leaves an existing
        // folder as it is.
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // A null title leaves out description.xml entirely, which the activity answers with the
        // wrong theme package dialog.
        if (title != null) {
            zip.putNextEntry(new ZipEntry("description.xml"));
            zip.write(("<?xml version='1.0' encoding='UTF-8' ?>\n<HwTheme>\n<title>" + title
                    + "</title>\n<author>Kim</author>\n<version>1.0</version>\n</HwTheme>\n").getBytes("UTF-8"));
        }
        // Two 60x100 PNGs under preview/ give every package exactly two screenshots, which is why
        // the strip, count_previews and the preview links all expect 2.
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(60, 100, BufferedImage.TYPE_INT_RGB), "png", png);
            zip.putNextEntry(new ZipEntry("preview/shot" + i + ".png"));
            zip.write(png.toByteArray());
        }
        // Closing writes the zip's central directory, and without it readers would see a truncated
        // archive.
        zip.close();
        return file;
    }

    /** Runs the main looper with its clock moving (so animations end) until the check passes. */
    static void settle(Check check) {
        // At most 200 rounds, each moving the looper clock 100 ms and sleeping 50 ms of real time.
        // That gives background threads about 10 s of wall time and the looper 20 s of simulated
        // time before the final assertion fails.
        for (int i = 0; i < 200 && !check.ok(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The check runs once more here, so a pass reached in the last round still counts and a
        // timeout fails with a message.
        assertTrue("timed out", check.ok());
    }

    @Test
    public void picksHwtThroughChooserAndListsItsDescriptionAndPreviews() throws Exception {
        final SimpleShareActivity activity = start();
        // A document-provider URI has no file behind it, so its stream is registered with the
        // shadow resolver. Its file name differs from both the local file and the title, yet the
        // temp copy is named after the title in description.xml.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2FSunny.hwt");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(hwt("x", "Sunny Test")));
        // The chooser wraps a GET_CONTENT request, and pick() returns that inner intent.
        assertEquals(Intent.ACTION_GET_CONTENT, pick(activity, uri).getAction());
        final LinearLayout info = activity.findViewById(R.id.share_theme_info_preview_linearlayout);
        final LinearLayout shots = activity.findViewById(R.id.screenshots_linearlayout);
        // The preview card becoming shown marks the end of parsing and screenshot loading.
        settle(new Check() {
            public boolean ok() { return activity.findViewById(R.id.share_theme_preview_cardview).isShown(); }
        });
        assertEquals(2, shots.getChildCount());
        assertEquals("title: Sunny Test", ((TextView) info.getChildAt(0)).getText().toString());
        assertTrue(temp("Sunny Test.hwt").isFile());
    }

    @Test
    public void startsFromAnotherAppsSharedHwt() throws Exception {
        // A share from another app arrives as ACTION_SEND with the file URI in EXTRA_STREAM, so no
        // chooser is involved.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(hwt("shared.hwt", "Shared One")));
        SimpleShareActivity activity = Robolectric.buildActivity(SimpleShareActivity.class, send).setup().get();
        final LinearLayout info = activity.findViewById(R.id.share_theme_info_preview_linearlayout);
        settle(new Check() {
            // Three rows, one for each element hwt() writes into description.xml.
            public boolean ok() { return info.getChildCount() == 3; }
        });
        assertEquals("title: Shared One", ((TextView) info.getChildAt(0)).getText().toString());
    }

    @Test
    public void wrongFileOffersChooserOrCloseAndHwtWithoutXmlIsWrongPackage() throws Exception {
        SimpleShareActivity activity = start();
        // The content is a theme zip like the others, but the name ends in .txt, and the activity
        // answers with the wrong-file dialog.
        Uri text = Uri.fromFile(hwt("notes.txt", "A"));
        pick(activity, text);
        settle(new Check() {
            public boolean ok() { return shown(R.string.wrong_file); }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button of the wrong-file dialog starts the chooser again for a result.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // A .hwt without description.xml gets a different dialog from a wrong file.
        pick(activity, Uri.fromFile(hwt("empty.hwt", null)));
        settle(new Check() {
            public boolean ok() { return shown(R.string.wrong_theme_package); }
        });

        pick(activity, text);
        settle(new Check() {
            public boolean ok() { return shown(R.string.wrong_file); }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button of the same dialog closes the screen instead.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickRefusesInvalidTitleAndThemeTheServerHas() throws Exception {
        // The escaped characters make this a title that the activity refuses before any upload
        // starts.
        picked("Sunny \u0422\u0435\u0441\u0442");
        settle(new Check() {
            public boolean ok() { return shown(R.string.theme_not_uploaded_first); }
        });
        // A title the server already lists is refused at pick time with a different message.
        picked("Midnight Blue");
        settle(new Check() {
            public boolean ok() { return shown(R.string.theme_not_uploaded_desc); }
        });
    }

    @Test
    public void editSavesNewValueOnScreenInXmlAndInHwt() throws Exception {
        SimpleShareActivity activity = picked("Sunny Test");
        ViewGroup card = (ViewGroup) activity.findViewById(R.id.share_theme_confirm_button).getParent();
        // The edit control is the second-to-last child of the card that holds the confirm button,
        // so this step depends on that layout order.
        card.getChildAt(card.getChildCount() - 2).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.change_theme_desciption_spinner)).setSelection(1);
        // Spinner row 1 selects the author field, as the author row checked below shows, and
        // idling lets the selection listener run first.
        idle();
        ((EditText) dialog.findViewById(R.id.change_theme_description_edittext)).setText("Lee");
        // Confirming writes the value in three places, each checked below: the info row, the temp
        // description.xml and the entry inside the temp .hwt.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        LinearLayout info = activity.findViewById(R.id.share_theme_info_preview_linearlayout);
        assertEquals("author: Lee", ((TextView) info.getChildAt(1)).getText().toString());
        assertTrue(new String(Files.readAllBytes(temp("description.xml").toPath()), "UTF-8").contains("<author>Lee</author>"));
        List<String> entries = new ArrayList<>();
        String xml = null;
        ZipInputStream zip = new ZipInputStream(new FileInputStream(temp("Sunny Test.hwt")));
        // Entry names are collected in order to show that the repacked archive keeps the same
        // entries, with description.xml first.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            entries.add(e.getName());
            if (e.getName().equals("description.xml")) xml = new String(readAll(zip), "UTF-8");
        }
        zip.close();
        assertEquals(Arrays.asList("description.xml", "preview/shot0.png", "preview/shot1.png"), entries);
        // The title is unchanged, so only the chosen field was replaced.
        assertTrue(xml.contains("<author>Lee</author>") && xml.contains("<title>Sunny Test</title>"));
    }

    @Test
    public void emuiVersionFromServerShowsSendAndSeveralTagsShowOnTheirButton() {
        SimpleShareActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.send_theme_button).getVisibility());
        choose(activity, R.id.share_theme_select_emui_button, 3);
        assertEquals("EMUI 8", ((Button) activity.findViewById(R.id.share_theme_select_emui_button)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_theme_button).getVisibility());
        // Tags 0 and 2 are both ticked, and the button joins their names with commas and no
        // spaces.
        choose(activity, R.id.share_theme_select_tags_button, 0, 2);
        assertEquals("dark,blue", ((Button) activity.findViewById(R.id.share_theme_select_tags_button)).getText().toString());
    }

    @Test
    public void uploadSendsEveryFileAndThemeIsListedWithItsFiles() throws Exception {
        final SimpleShareActivity activity = picked("Sunny Test");
        // Confirm moves from the preview card to the upload card, and the settle below waits for
        // that switch.
        activity.findViewById(R.id.share_theme_confirm_button).performClick();
        settle(new Check() {
            public boolean ok() { return activity.findViewById(R.id.share_theme_upload_cardview).isShown(); }
        });
        choose(activity, R.id.share_theme_select_emui_button, 3);
        choose(activity, R.id.share_theme_select_tags_button, 0, 2);
        activity.findViewById(R.id.send_theme_button).performClick();
        settle(new Check() {
            public boolean ok() { return shown(R.string.upload_complete); }
        });

        // Searching by the title and both tags finds the theme only if its tags were stored as
        // well.
        List<ThemeEnum> found = search(activity, "Sunny Test", "dark", "blue");
        assertEquals(1, found.size());
        ThemeEnum theme = found.get(0);
        assertEquals("EMUI 8", theme.emui_version);
        assertEquals(2, theme.count_previews);
        // Each served file must equal the temp copy the activity uploaded, byte for byte.
        assertArrayEquals(Files.readAllBytes(temp("Sunny Test.hwt").toPath()), fetch(theme.download_link));
        assertArrayEquals(Files.readAllBytes(temp("tumbnail_0.jpg").toPath()), fetch(theme.preview_link + "tumbnail_0.jpg"));
        // getBitmapsLinks gives one link per preview, matching count_previews, and index 1 is the
        // second compressed preview.
        List<String> previews = theme.getBitmapsLinks();
        assertEquals(2, previews.size());
        assertArrayEquals(Files.readAllBytes(temp("preview_compressed_1.jpg").toPath()), fetch(previews.get(1)));

        // Sharing another theme clears the info rows and opens the chooser for a new file.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_upload_complete_another_button).performClick();
        idle();
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.share_theme_info_preview_linearlayout)).getChildCount());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void uploadRefusesKnownThemeAndTempFolderWithoutXml() throws Exception {
        SimpleShareActivity activity = picked("Midnight Blue");
        activity.findViewById(R.id.send_theme_button).performClick();
        settle(new Check() {
            public boolean ok() { return shown(R.string.theme_not_uploaded); }
        });

        activity = picked("Sunny Test");
        // Removing description.xml from the temp folder after the pick makes the upload fail, and
        // the search afterwards shows nothing was listed.
        temp("description.xml").delete();
        activity.findViewById(R.id.send_theme_button).performClick();
        settle(new Check() {
            public boolean ok() { return shown(R.string.theme_not_uploaded_error_desc); }
        });
        assertEquals(0, search(activity, "Sunny Test").size());
    }

    @Test
    public void uploadSendsHashTitleAndReportsDroppedFileOrRefusedThemeAsNotUploaded() throws Exception {
        // The search inside uploadCompletes matches the title, so a title containing # has to
        // arrive intact.
        assertTrue(uploadCompletes("Neon #2"));
        // A second server, which only the upload in the last step talks to and which is stopped in
        // the finally block.
        final StandInServer refusing = StandInServer.start(0);
        final ProxySelector system = ProxySelector.getDefault();
        final int[] ports = {server.getPort(), 1};   // the next upload's proxy, then the rest's
        // Set once the first theme is sent: NetworkHelper's client keeps the system's selector,
        // so only the uploads' new clients ask this one for http routes.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Non-http requests keep the routes of the saved system selector.
                if (!uri.getScheme().equals("http")) return system.select(uri);
                // Each http route request takes ports[0] and then sets it to ports[1]. With
                // {server port, 1}, the first request goes to the server and every later one to
                // port 1 on loopback.
                int port = ports[0];
                ports[0] = ports[1];
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            assertFalse(uploadCompletes("Sunny Test"));   // the network drops after the theme file
            // Both slots now name the refusing server, so every http request of the next upload
            // reaches it.
            ports[0] = ports[1] = refusing.getPort();     // upload.php refuses every file
            assertFalse(uploadCompletes("Sunny Test"));
        } finally {
            // Restored in finally so a failed assertion does not leave later tests routed through
            // this selector, and the refusing server is stopped either way.
            ProxySelector.setDefault(system);
            refusing.stop();
        }
    }

    /** Picks a theme of this title and sends it; true when the upload is reported complete and the theme is listed. */
    static boolean uploadCompletes(String title) throws IOException {
        SimpleShareActivity activity = picked(title);
        activity.findViewById(R.id.send_theme_button).performClick();
        // Either outcome ends the wait, so a failed upload does not run into the timeout.
        settle(() -> shown(R.string.upload_complete) || shown(R.string.theme_not_uploaded));
        boolean complete = shown(R.string.upload_complete);
        // Dismissed so that later shown() checks cannot match this dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // The reported outcome must agree with the server: complete exactly when the search finds
        // one theme of this title.
        assertEquals(complete, search(activity, title).size() == 1);
        return complete;
    }

    @Test
    public void insertTooLongForOneRsaBlockIsNotSentEmpty() {
        String title = "Sunny Test, a theme whose title runs on and on as some authors like, so that with its tags it is long";
        // For a title this long together with five tags, insertTheme returns null.
        assertNull(Utils.insertTheme("0123456789abc", title, "dark,blue,light,night,nature", "EMUI 8", 2));
    }

    static SimpleShareActivity start() {
        return Robolectric.buildActivity(SimpleShareActivity.class).setup().get();
    }

    /** Taps select and hands the activity the file chooser's answer; returns what the chooser was asked. */
    static Intent pick(Activity activity, Uri uri) {
        // The select button starts a chooser for result, and receiveResult feeds the picked URI
        // back into the activity's result handling.
        activity.findViewById(R.id.select_icon_pack_button).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // The request the chooser wraps travels in its EXTRA_INTENT extra.
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static SimpleShareActivity picked(String title) throws IOException {
        final SimpleShareActivity activity = start();
        // Every call writes Download/t.hwt again, replacing the package an earlier call left
        // there.
        pick(activity, Uri.fromFile(hwt("t.hwt", title)));
        final LinearLayout info = activity.findViewById(R.id.share_theme_info_preview_linearlayout);
        settle(new Check() {
            public boolean ok() { return info.getChildCount() == 3; }
        });
        return activity;
    }

    /** True when an open dialog shows this text (a title or a message). */
    static boolean shown(int text) {
        // Only dialogs that are still showing count, and the text must equal a TextView's text
        // exactly.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && has(d.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(text))) return true;
        return false;
    }

    static boolean has(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        // Depth-first walk of the view tree, which stops at the first match anywhere below.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (has(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Clicks the button, then the items of the list dialog it opens, then OK. */
    static void choose(Activity activity, int button, int... items) {
        activity.findViewById(button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // getView builds a fresh row for each index, so rows that are not laid out can be clicked
        // too, and the index serves as both position and id.
        for (int i : items) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<ThemeEnum> search(Activity activity, String... filters) {
        final List<ThemeEnum> found = new ArrayList<>();
        new ThemesLoader(activity, 0, Arrays.asList(filters)) {
            public void itemLoadedListener(int index, ThemeEnum theme) { found.add(theme); }
            public void endLoadingThemes(int count) { }
        }.startLoading();
        // found is read as soon as startLoading returns, so the loader must have delivered its
        // results by then.
        return found;
    }

    static byte[] fetch(String link) throws IOException {
        // Links contain titles with spaces, which URL does not encode, so they are replaced with
        // %20 first.
        try (InputStream in = new URL(link.replace(" ", "%20")).openStream()) {
            return readAll(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies 8 KB at a time until read returns -1, and leaves the stream open for the caller
        // to close.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
