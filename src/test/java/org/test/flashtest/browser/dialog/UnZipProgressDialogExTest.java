package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;

import callback.ResultCallback;
import tasks.Ui;

/**
 * The foreground extraction dialog, as the root and LAN browsers start it: the archive's files
 * written to the folder, a password asked for and used, a failure reported as such.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class UnZipProgressDialogExTest {
    private AppCompatActivity host;
    private File dir;
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void host() {
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        dir = new File(Environment.getExternalStorageDirectory(), "fg");
        new File(dir, "out").mkdirs();
    }

    private void unzip(File archive, int type) {
        UnZipProgressDialogEx.prepareAndShow(host, "Unzip", archive, new File(dir, "out"), type, "UTF-8", false, new ResultCallback() {
            @Override
            public void run(Object result) {
                results.add(result);
            }
        });
    }

    private String out(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "out/" + name).toPath()));
    }

    @Test
    public void passwordZipAsksForThePasswordThenOpensTheFolder() throws Exception {
        File src = new File(dir, "docs");
        src.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword("pw");
        File zip = new File(dir, "docs.zip");
        new ZipFile(zip).addFolder(src, p);

        unzip(zip, 80);
        Ui.until("password asked", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.edit) != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.edit)).setText("pw");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        UnZipProgressDialogEx progress = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof UnZipProgressDialogEx) {
                progress = (UnZipProgressDialogEx) d;
            }
        }
        UnZipProgressDialogEx shown = progress;
        Ui.until("open offered", () -> shown.findViewById(R.id.openBtn).isEnabled());
        assertEquals("alpha", out("docs/a.txt"));
        shown.findViewById(R.id.openBtn).performClick();
        assertEquals(Boolean.TRUE, results.get(results.size() - 1));
    }

    @Test
    public void alzArchiveUnpacksInTheForeground() throws Exception {
        File alz = new File(dir, "docs.alz");
        try (InputStream in = getClass().getResourceAsStream("/archive/docs.alz")) {
            Files.copy(in, alz.toPath());
        }
        unzip(alz, 85);
        Ui.until("unpacked", () -> new File(dir, "out/docs/b.txt").isFile() && results.isEmpty()
                && ShadowDialog.getLatestDialog().findViewById(R.id.openBtn).isEnabled());
        assertEquals("alpha", out("docs/a.txt"));
        assertEquals("beta beta beta beta beta", out("docs/b.txt"));
    }

    @Test
    public void brokenArchiveEndsWithTheCallbackToldNothingCameOut() throws Exception {
        File bad = new File(dir, "bad.zip");
        Files.write(bad.toPath(), "PK\003\004 not really a zip".getBytes());
        unzip(bad, 80);
        Ui.until("failure reported", () -> !results.isEmpty());
        assertEquals(null, results.get(0));
        assertFalse(new File(dir, "out").list().length > 0);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
    }
}
