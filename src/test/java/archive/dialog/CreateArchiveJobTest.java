package archive.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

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
import org.test.flashtest.serviceback.UnZipService1;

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
}
