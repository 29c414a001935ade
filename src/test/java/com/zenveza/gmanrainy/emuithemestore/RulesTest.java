/*
 * Runs plain JVM tests, with no Android runtime, for StringUtils.validUTF8, ZipUtils packing and
 * adding, and NetworkHelper.getThemesMapParams. The zip tests write one-letter files into a
 * TemporaryFolder, build archives, and read them back through entries, which lists each entry's
 * name and first character in archive order, so both content and order are checked.
 */
package com.zenveza.gmanrainy.emuithemestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenveza.gmanrainy.emuithemestore.utils.NetworkHelper;
import com.zenveza.gmanrainy.emuithemestore.utils.StringUtils;
import com.zenveza.gmanrainy.emuithemestore.utils.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The rules the screens rest on: UTF-8 check, theme archives, theme search parameters. */
public class RulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Narrows each int to a byte, so tests can write values above 0x7F without casts.
     */
    private static boolean utf8(int... bytes) {
        byte[] input = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            input[i] = (byte) bytes[i];
        }
        return StringUtils.validUTF8(input);
    }

    @Test
    public void validUtf8ChecksEachSequence() {
        assertTrue(StringUtils.validUTF8("a é € 😀".getBytes(StandardCharsets.UTF_8)));
        // A leading byte-order mark is accepted like any other valid three-byte sequence.
        assertTrue(utf8(0xEF, 0xBB, 0xBF, 'a', 0xC3, 0xA9));
        // A three-byte sequence cut off at the end of the input is rejected.
        assertFalse(utf8('a', 0xE2, 0x82));
        assertFalse(utf8(0xF0, 0x9F, 0x98));
        // A lead byte followed by ASCII instead of a continuation byte is rejected.
        assertFalse(utf8(0xC3, 'A'));
        // A continuation byte with no lead byte is rejected.
        assertFalse(utf8('a', 0x80));
        // An 0xF8 lead byte, the five-byte form, is rejected even with enough continuation bytes
        // after it.
        assertFalse(utf8(0xF8, 0x80, 0x80, 0x80, 0x80));
    }

    private File file(String name, String text) throws IOException {
        return Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes()).toFile();
    }

    private static String entries(File zip) throws IOException {
        StringBuilder sb = new StringBuilder();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Reads only the first byte of each entry, which is the whole content of these
            // one-letter files.
            sb.append(e.getName()).append('=').append((char) in.read()).append(' ');
        }
        in.close();
        return sb.toString().trim();
    }

    @Test
    public void zipPackConsumesInputsAndAddPutsNewEntriesFirst() throws IOException {
        File a = file("a.txt", "A");
        File b = file("b.txt", "B");
        File zip = new File(tmp.getRoot(), "theme.hwt");
        ZipUtils.packFilesToArchive(new String[]{a.getPath(), b.getPath()}, zip.getPath());
        // A successful pack deletes its input files.
        assertFalse(a.exists() || b.exists());
        assertEquals("a.txt=A b.txt=B", entries(zip));

        ZipUtils.addFilesToZip(zip, tmp.getRoot(), new File[]{file("c.txt", "C")});
        // addFilesToZip puts the new entry ahead of the old ones and leaves the added file on
        // disk.
        assertEquals("c.txt=C a.txt=A b.txt=B", entries(zip));
        String[] left = tmp.getRoot().list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"c.txt", "theme.hwt"}, left);
    }

    @Test
    public void zipFailureKeepsInputsAndArchiveAndTellsTheCaller() throws IOException {
        File a = file("a.txt", "A");
        File zip = new File(tmp.getRoot(), "theme.hwt");
        // A missing input makes packing return false and keeps the input that does exist.
        assertFalse(ZipUtils.packFilesToArchive(new String[]{a.getPath(), tmp.getRoot() + "/gone.txt"}, zip.getPath()));
        assertTrue(a.exists());

        assertTrue(ZipUtils.packFilesToArchive(new String[]{a.getPath()}, zip.getPath()));
        // The second a.txt now holds B, and adding it under a name already in the archive fails,
        // leaving the archive with A.
        assertFalse(ZipUtils.addFilesToZip(zip, tmp.getRoot(), new File[]{file("a.txt", "B")}));
        assertEquals("a.txt=A", entries(zip));
        String[] left = tmp.getRoot().list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"a.txt", "theme.hwt"}, left);
    }

    @Test
    public void themesParamsSplitSearchAndTags() {
        Map<String, String> p = NetworkHelper.getThemesMapParams(
                Arrays.asList("night sky", "dark", "blue"), 2, "EMUI 5", "downloads", 10);
        // The first list item becomes the search text with the space encoded as %20, and the rest
        // are joined with commas as tags.
        assertEquals("night%20sky", p.get("search"));
        assertEquals("dark,blue", p.get("tags"));
        assertEquals("2", p.get("page"));
        assertEquals("EMUI%205", p.get("emui_version"));

        // A null first item gives an empty search and no tags key at all.
        p = NetworkHelper.getThemesMapParams(Collections.<String>singletonList(null), 1, "All", "id", 10);
        assertEquals("", p.get("search"));
        assertFalse(p.containsKey("tags"));
    }
}
