package org.test.flashtest.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The picker results' provider: types by extension, writes in "rw" mode, refuses files that aren't there. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void typesWritesAndRefusesMissingFiles() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
        song.getParentFile().mkdirs();
        new FileOutputStream(song).close();
        Uri uri = Uri.parse(FileManagerProvider.BASE_URI + song);

        assertEquals("audio/mpeg", resolver.getType(uri));
        try (OutputStream out = resolver.openOutputStream(uri, "rw")) {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals(3, Files.size(song.toPath()));

        Uri gone = Uri.parse(FileManagerProvider.BASE_URI + new File(song.getParentFile(), "gone.mp3"));
        try {
            resolver.openInputStream(gone);
            fail("a missing file opened");
        } catch (FileNotFoundException expected) {
        }
        assertNull(resolver.query(gone, null, null, null, null));
    }
}
