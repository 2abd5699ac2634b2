package org.test.flashtest.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file on the external SD card of Android 4.4, where apps can't write there directly:
 * the media provider, which may, creates, writes and deletes it through its files table.
 */
public class ContentResolverFile {

    private final ContentResolver resolver;
    private final File file;

    public ContentResolverFile(ContentResolver resolver, File file) {
        this.resolver = resolver;
        this.file = file;
    }

    private static Uri filesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    public OutputStream openOutputStream() throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(filesUri(), values);
        if (uri == null) {
            throw new IOException("media provider refused " + file.getAbsolutePath());
        }
        OutputStream out = resolver.openOutputStream(uri);
        if (out == null) {
            throw new IOException("no stream for " + file.getAbsolutePath());
        }
        return out;
    }

    public OutputStream getOutputStream() throws IOException {
        return openOutputStream();
    }

    public boolean createFile() throws IOException {
        if (file.exists()) {
            return file.isFile();
        }
        openOutputStream().close();
        return file.exists();
    }

    public boolean delete() throws IOException {
        resolver.delete(filesUri(), MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        return !file.exists();
    }

    /**
     * The provider makes the missing folders of a file it writes; that file is removed again.
     */
    public boolean mkdir() throws IOException {
        if (file.exists()) {
            return file.isDirectory();
        }
        ContentResolverFile probe = new ContentResolverFile(resolver, new File(file, ".nomedia"));
        probe.createFile();
        probe.delete();
        return file.isDirectory();
    }
}
