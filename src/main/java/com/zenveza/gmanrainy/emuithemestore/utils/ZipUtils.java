package com.zenveza.gmanrainy.emuithemestore.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Holds 4 MiB; packFilesToArchive allocates this size twice, once for data and once for the
     * BufferedInputStream.
     */
    private static final int BUFFER = 4 * 1024 * 1024;

    /**
     * Entries are stored without compression and named by the text after the last "/". Two inputs
     * with the same file name make putNextEntry throw. All exceptions are printed and never
     * rethrown; false tells the caller the archive is incomplete and the inputs are kept.
     */
    public static boolean packFilesToArchive(final String[] FILES, final String outFilePath) {
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(outFilePath);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            out.setLevel(Deflater.NO_COMPRESSION);
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < FILES.length; i++) {
                FileInputStream fi = new FileInputStream(FILES[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(FILES[i].substring(FILES[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
            for (int i = 0; i < FILES.length; i++) {
                File file = new File(FILES[i]);
                if (file.exists()){
                    // Each input is deleted once the archive is written, so the call consumes its
                    // source files.
                    file.delete();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (origin != null) origin.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /**
     * Rewrites source in place: the new files come first, then the original entries. An entry name
     * already present makes putNextEntry throw; on any failure source is put back as it was and
     * false is returned.
     */
    public static boolean addFilesToZip(File source, File destDir, File[] files) {
        File tmpZip = null;
        ZipInputStream zin = null;
        ZipOutputStream out = null;
        InputStream in = null;
        try {
            tmpZip = File.createTempFile(source.getName(), "temp", destDir);
            // createTempFile only reserves a unique name. The file is removed so renameTo can move
            // source onto that name.
            tmpZip.delete();
            // renameTo fails across filesystems, so destDir should be on the same volume as
            // source.
            if (!source.renameTo(tmpZip)) {
                throw new Exception("Could not make temp file (" + source.getName() + ")");
            }

            byte[] buffer = new byte[BUFFER];

            zin = new ZipInputStream(new FileInputStream(tmpZip));

            out = new ZipOutputStream(new FileOutputStream(source));

            for (int i = 0; i < files.length; i++) {
                in = new FileInputStream(files[i]);
                out.putNextEntry(new ZipEntry(files[i].getName()));
                int len;
                while ((len = in.read(buffer)) > -1) {
                    out.write(buffer, 0, len);
                }
                out.closeEntry();
                in.close();
            }

            // Copy the original archive's entries after the new files
            ZipEntry sourceEntry;
            while ((sourceEntry = zin.getNextEntry()) != null) {
                // Only the name is copied, so original entry metadata is not kept.
                ZipEntry entry = new ZipEntry(sourceEntry.getName());
                out.putNextEntry(entry);
                int len = 0;
                // read returns -1 at the end of the current entry, not the end of the archive.
                while ((len = zin.read(buffer)) > -1) {
                    out.write(buffer, 0, len);
                }
                out.closeEntry();
            }
            out.close();
            zin.close();
            tmpZip.delete();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (in != null) in.close();
                if (zin != null) zin.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            if (tmpZip != null && tmpZip.exists()) {
                source.delete();
                tmpZip.renameTo(source);
            }
            return false;
        }
    }
}
