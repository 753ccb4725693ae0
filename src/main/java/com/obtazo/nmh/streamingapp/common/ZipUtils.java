/*
 * Packs files and whole folder trees into one zip archive. zipFiles opens a single ZipOutputStream
 * over the target and hands each existing input to zipFile, which recurses through folders and
 * builds each entry path from its parent's path plus the file name. The output stream is closed in
 * a finally block, so a failed read still closes the archive, and each file's input stream is
 * closed in its own finally.
 */
package com.obtazo.nmh.streamingapp.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * 64 KiB sizes both stream buffers and the copy buffer.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Writes the given files into one zip, each stored under its own name; folders are added with
     * their contents. Missing files are skipped. An existing zip is replaced.
     */
    public static void zipFiles(Collection<File> files, File zipFile) throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
        try {
            for (File file : files) {
                if (file != null && file.exists()) {
                    zipFile(file, zipOut, "");
                }
            }
        } finally {
            zipOut.close();
        }
    }

    private static void zipFile(File file, ZipOutputStream zipOut, String parentPath) throws IOException {
        // Top-level inputs get "" as parentPath and sit at the archive root; a file "a.jpg" inside
        // a folder "photos" becomes "photos/a.jpg".
        String entryName = parentPath + file.getName();
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // The folder gets its own entry ending in "/", so an empty folder still appears in the
            // archive.
            zipOut.putNextEntry(new ZipEntry(entryName + "/"));
            zipOut.closeEntry();
            // listFiles gives null when the folder can't be listed; then only the folder's own
            // entry is written.
            if (children != null) {
                for (File child : children) {
                    zipFile(child, zipOut, entryName + "/");
                }
            }
            return;
        }

        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
        try {
            ZipEntry entry = new ZipEntry(entryName);
            // The entry keeps the file's modification time.
            entry.setTime(file.lastModified());
            zipOut.putNextEntry(entry);
            int read;
            while ((read = in.read(buffer)) != -1) {
                zipOut.write(buffer, 0, read);
            }
            zipOut.closeEntry();
        } finally {
            in.close();
        }
    }
}
