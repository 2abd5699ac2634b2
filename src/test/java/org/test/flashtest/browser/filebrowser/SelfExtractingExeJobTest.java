package org.test.flashtest.browser.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.BrowserAt;
import org.test.flashtest.serviceback.ServiceHost;

import tasks.Ui;

/** A self-extracting .exe: the first tap finds the zip inside, the second unpacks it like a zip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class SelfExtractingExeJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A program stub with a zip behind it, its offsets moved as self-extractor makers do. */
    static byte[] selfExtractor(File zip) throws Exception {
        byte[] stub = new byte[512];
        stub[0] = 'M';
        stub[1] = 'Z';
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(zip.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int end = b.capacity() - 22;
        int dir = b.getInt(end + 16);
        b.putInt(end + 16, dir + stub.length);
        for (int i = 0, p = dir; i < b.getShort(end + 10); i++) {
            b.putInt(p + 42, b.getInt(p + 42) + stub.length);
            p += 46 + b.getShort(p + 28) + b.getShort(p + 30) + b.getShort(p + 32);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(stub);
        out.write(b.array());
        return out.toByteArray();
    }

    @Test
    public void exeWithAZipInsideIsUnpackedOnTheSecondTap() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "setup");
        File src = new File(dir, "src");
        src.mkdirs();
        Files.write(new File(src, "readme.txt").toPath(), "installed".getBytes());
        File zip = new File(dir, "tmp.zip");
        ZipParameters p = new ZipParameters();
        p.setIncludeRootFolder(false);
        new ZipFile(zip).addFolder(src, p);
        Files.write(new File(dir, "setup.exe").toPath(), selfExtractor(zip));
        zip.delete();
        new File(src, "readme.txt").delete();
        src.delete();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ServiceHost.start();
        BrowserAt browser = new BrowserAt(dir);

        browser.tap("setup.exe");
        Ui.until("zip found inside", () -> browser.item("setup.exe").fileType == 94);
        browser.tap("setup.exe");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        File out = new File(dir, "setup/readme.txt");
        Ui.until("unpacked", () -> out.length() == 9);
        assertEquals("installed", new String(Files.readAllBytes(out.toPath())));
    }
}
