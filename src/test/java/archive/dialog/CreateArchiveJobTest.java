package archive.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;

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
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.serviceback.ServiceHost;
import org.test.flashtest.serviceback.UnZipService1;
import org.test.flashtest.serviceback.UnZipServiceManager;

import app.bitmapcache.ViewerSettings;
import app.settings.AppPrefs;
import tasks.Ui;

/**
 * Creating an archive as the browser offers it: the file menu's "create zip" on a folder, a
 * password in the dialog, and the background service writing the zip beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class CreateArchiveJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    static String read(ZipFile zip, String name, String password) throws Exception {
        if (password != null) {
            zip.setPassword(password);
        }
        FileHeader h = zip.getFileHeader(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = zip.getInputStream(h)) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    @Test
    public void folderZippedWithPasswordThroughTheBackgroundService() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        new File(dir, "docs/sub").mkdirs();
        Files.write(new File(dir, "docs/a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(dir, "docs/sub/b.txt").toPath(), "beta".getBytes());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        UnZipService1 service = ServiceHost.start();
        BrowserAt browser = new BrowserAt(dir);

        browser.fileMenu("docs", R.string.popup_menitem_createzip);
        Ui.until("archive dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.passwordChk) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("docs", ((EditText) dialog.findViewById(R.id.inputEt)).getText().toString());
        assertTrue(((CheckBox) dialog.findViewById(R.id.backGroundChkbx)).isChecked());
        dialog.findViewById(R.id.passwordChk).performClick();
        ((EditText) dialog.findViewById(R.id.passwordEt)).setText("pw12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File zip = new File(dir, "docs.zip");
        Ui.until("zip written", () -> service.currentWork != null && service.currentWork.completed);
        ZipFile written = new ZipFile(zip);
        assertTrue(written.isEncrypted());
        assertEquals("alpha", read(written, "docs/a.txt", "pw12"));
        assertEquals("beta", read(written, "docs/sub/b.txt", "pw12"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the browser reloads 300 ms after the service's event
        Ui.until("archive listed", () -> browser.item("docs.zip") != null);
    }

    private File docs(int bigSize) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "work");
        new File(dir, "docs/sub").mkdirs();
        Files.write(new File(dir, "docs/a.txt").toPath(), "alpha".getBytes());
        byte[] big = new byte[bigSize];
        new Random(3).nextBytes(big);
        Files.write(new File(dir, "docs/sub/b.bin").toPath(), big);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        return dir;
    }

    private static AlertDialog archiveDialog(BrowserAt browser) throws Exception {
        browser.fileMenu("docs", R.string.popup_menitem_createzip);
        Ui.until("archive dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.passwordChk) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** In the foreground: level 0 stores the files, and a 100 KB split size cuts the zip into parts. */
    @Test
    public void foregroundZipStoredAndSplitIntoParts() throws Exception {
        File dir = docs(250000);
        ServiceHost.start();
        BrowserAt browser = new BrowserAt(dir);
        AlertDialog dialog = archiveDialog(browser);
        ((CheckBox) dialog.findViewById(R.id.backGroundChkbx)).setChecked(false);
        ((Spinner) dialog.findViewById(R.id.compressLevelSpn)).setSelection(1);
        dialog.findViewById(R.id.splitArchiveChk).performClick();
        ((EditText) dialog.findViewById(R.id.sizeEt)).setText("100");
        ((Spinner) dialog.findViewById(R.id.sizeUnitSpn)).setSelection(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File zip = new File(dir, "docs.zip");
        Ui.until("archive written", () -> zip.isFile() && !(ShadowDialog.getLatestDialog() instanceof ZipProgressDialogEx
                && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(new File(dir, "docs.z01").isFile() && new File(dir, "docs.z01").length() <= 102400);
        ZipFile written = new ZipFile(zip);
        assertTrue(written.isSplitArchive());
        assertEquals(0, written.getFileHeader("docs/sub/b.bin").getCompressionMethod());
        File out = new File(dir, "check");
        written.extractAll(out.getPath());
        assertTrue(Arrays.equals(Files.readAllBytes(new File(dir, "docs/sub/b.bin").toPath()),
                Files.readAllBytes(new File(out, "docs/sub/b.bin").toPath())));
    }

    /** A JAR with "store only" set, as the browser hands it to the service, holds the files. */
    @Test
    public void jarStoreOnlyThroughTheService() throws Exception {
        File dir = docs(1000);
        UnZipService1 service = ServiceHost.start();
        UnZipServiceManager manager = UnZipServiceManager.getInstance();
        manager.restart();
        Ui.until("service bound", manager::isConnected);
        File jar = new File(dir, "docs.jar");
        assertTrue(manager.startZip(jar, "", "", "jar", 0, 0, true, new ArrayList<>(Arrays.asList(new File(dir, "docs").getPath()))));
        Ui.until("jar written", () -> service.currentWork != null && service.currentWork.completed);
        assertFalse(service.currentWork.paused);
        assertEquals("alpha", read(new ZipFile(jar), "docs/a.txt", null));
    }

    /** With 7-Zip chosen as the archive type, the service writes a 7z that opens only with its password. */
    @Test
    public void sevenZipWithPasswordThroughTheService() throws Exception {
        File dir = docs(1000);
        // kept as the dialog's type choice keeps it: the app's start loads the setting off the main thread
        AppPrefs.putStringPref(app, "pref_archive_type", "7zip");
        ViewerSettings.getInstance().archiveType = "7zip";
        UnZipService1 service = ServiceHost.start();
        try {
            sevenZipWrittenWithPassword(service, dir);
        } finally {
            ViewerSettings.getInstance().archiveType = "zip";
        }
    }

    private void sevenZipWrittenWithPassword(UnZipService1 service, File dir) throws Exception {
        BrowserAt browser = new BrowserAt(dir);
        AlertDialog dialog = archiveDialog(browser);
        dialog.findViewById(R.id.passwordChk).performClick();
        ((EditText) dialog.findViewById(R.id.passwordEt)).setText("pw7");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File archive = new File(dir, "docs.7z");
        Ui.until("7z written", () -> service.currentWork != null && service.currentWork.completed);
        SevenZip.initSevenZipFromPlatformJAR();
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r")) {
            try {
                SevenZip.openInArchive(null, new RandomAccessFileInStream(raf)).getNumberOfItems();
                fail("listed without the password");
            } catch (SevenZipException expected) {
                // header encrypted
            }
        }
        try (RandomAccessFile raf = new RandomAccessFile(archive, "r");
                IInArchive in = SevenZip.openInArchive(null, new RandomAccessFileInStream(raf), "pw7")) {
            for (ISimpleInArchiveItem item : in.getSimpleInterface().getArchiveItems()) {
                if (item.getPath().replace('\\', '/').equals("docs/a.txt")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    item.extractSlow(data -> {
                        out.write(data, 0, data.length);
                        return data.length;
                    }, "pw7");
                    assertEquals("alpha", out.toString("UTF-8"));
                    return;
                }
            }
        }
        fail("docs/a.txt not in the 7z");
    }
}
