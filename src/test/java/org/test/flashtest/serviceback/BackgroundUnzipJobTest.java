package org.test.flashtest.serviceback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.BrowserAt;

import app.dialog.ListItem;
import tasks.Ui;

/**
 * Extracting in the background, as the browser does it: a tap on a password zip, the target
 * folder confirmed, the job handed to the unzip service and shown in the job list; the service's
 * password notification opens the prompt, and the answered password unpacks the files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class BackgroundUnzipJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void passwordZipTappedInTheBrowserIsUnpackedByTheServiceAfterThePrompt() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "zips");
        File src = new File(dir, "docs");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
        Files.write(new File(src, "sub/b.txt").toPath(), "beta".getBytes());
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword("secret");
        new ZipFile(new File(dir, "docs.zip")).addFolder(src, p);
        for (File f : new File[] { new File(src, "sub/b.txt"), new File(src, "sub"), new File(src, "a.txt"), src }) {
            f.delete();
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ServiceHost.start();
        BrowserAt browser = new BrowserAt(dir);

        browser.tap("docs.zip");
        Dialog target = ShadowDialog.getLatestDialog();
        target.findViewById(R.id.ok).performClick();
        Ui.until("job list opened", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnZipWorkingMgrDialog.class.getName(), started.getComponent().getClassName());
        UnZipWorkingMgrDialog jobs = Robolectric.buildActivity(UnZipWorkingMgrDialog.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Ui.until("password notification", () -> shadowOf(nm).getNotification(3002) != null);
        Notification ask = shadowOf(nm).getNotification(3002);
        InputPasswordActivity prompt = Robolectric.buildActivity(InputPasswordActivity.class,
                shadowOf(ask.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(new File(dir, "docs.zip").getPath(), ((TextView) prompt.findViewById(R.id.popup_message)).getText().toString());
        ((EditText) prompt.findViewById(R.id.popup_edit)).setText("secret");
        prompt.findViewById(R.id.popup_leftBtn).performClick();

        File out = new File(dir, "docs/docs");
        Ui.until("files unpacked", () -> new File(out, "sub/b.txt").length() == 4 && new File(out, "a.txt").length() == 5);
        assertEquals("alpha", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
        assertEquals("beta", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
        ListView rows = (ListView) jobs.findViewById(R.id.workingList);
        Ui.until("job done in the list", () -> "Open".equals(((Button) row(rows).findViewById(R.id.resultBtn)).getText().toString()));
        row(rows).findViewById(R.id.resultBtn).performClick();
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), browse.getComponent().getClassName());
        assertEquals(new File(dir, "docs").getPath(), browse.getStringExtra("startpath"));
    }

    private static View row(ListView rows) {
        return rows.getAdapter().getView(0, null, rows);
    }

    /** The selection's batch unzip hands each selected archive to the service, each into a folder of its name. */
    @Test
    public void batchUnzipOfTheSelectedArchives() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "batch");
        File src = new File(dir, "src");
        src.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes());
        ZipParameters p = new ZipParameters();
        p.setIncludeRootFolder(false);
        new ZipFile(new File(dir, "one.zip")).addFolder(src, p);
        new ZipFile(new File(dir, "two.zip")).addFolder(src, p);
        new File(src, "a.txt").delete();
        src.delete();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        ServiceHost.start();
        BrowserAt browser = new BrowserAt(dir);

        browser.fileMenu("one.zip", R.string.menu_item_multisel);
        browser.tap("two.zip");
        Thread.sleep(600);
        browser.activity.findViewById(R.id.popupMenuBtn).performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (browser.activity.getString(R.string.popup_menitem_batchunzip).contentEquals(((ListItem) menu.getAdapter().getItem(i)).label)) {
                menu.performItemClick(null, i, i);
            }
        }
        Ui.until("batch dialog", () -> ShadowDialog.getLatestDialog() instanceof BatchUnZipDialog);
        BatchUnZipDialog batch = (BatchUnZipDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) batch.findViewById(R.id.folderCreateChkbx)).setChecked(false);
        batch.findViewById(R.id.openBtn).performClick();

        Ui.until("both unpacked", () -> new File(dir, "one/a.txt").length() == 5 && new File(dir, "two/a.txt").length() == 5);
        assertEquals(UnZipWorkingMgrDialog.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
