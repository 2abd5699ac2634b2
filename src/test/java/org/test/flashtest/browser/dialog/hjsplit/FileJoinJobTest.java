package org.test.flashtest.browser.dialog.hjsplit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.BrowserAt;

import tasks.Ui;

/** Joining split files: a tap on part .001 in the browser offers the join, and the parts are written in order into one file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class FileJoinJobTest {
    @Test
    public void tapOnFirstPartJoinsAllPartsInOrder() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "split");
        dir.mkdirs();
        byte[][] parts = { "first-".getBytes(), "second-".getBytes(), "third".getBytes() };
        for (int i = 0; i < parts.length; i++) {
            Files.write(new File(dir, "movie.avi.00" + (i + 1)).toPath(), parts[i]);
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        BrowserAt browser = new BrowserAt(dir);

        browser.tap("movie.avi.001");
        Dialog join = ShadowDialog.getLatestDialog();
        assertEquals(FileJoinDialog.class, join.getClass());
        join.findViewById(R.id.joinOkBtn).performClick();
        Ui.until("open prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertArrayEquals("first-second-third".getBytes(), Files.readAllBytes(new File(dir, "movie.avi").toPath()));
        Ui.until("joined file listed", () -> browser.item("movie.avi") != null);
    }
}
