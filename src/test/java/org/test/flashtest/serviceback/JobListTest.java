package org.test.flashtest.serviceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.ImageViewerApp;

import tasks.Ui;

/** A job waiting for its password ends from the full job list's "cancel all" or from the prompt's cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class JobListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final File dir = new File(Environment.getExternalStorageDirectory(), "locked");
    private UnZipService1 service;

    /** A locked ALZ handed to the service, which waits for its password. */
    private void waitingJob() throws Exception {
        dir.mkdirs();
        File archive = new File(dir, "locked.alz");
        try (InputStream in = getClass().getResourceAsStream("/archive/locked.alz")) {
            Files.copy(in, archive.toPath());
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        service = ServiceHost.start();
        UnZipServiceManager manager = UnZipServiceManager.getInstance();
        manager.restart();
        Ui.until("service bound", manager::isConnected);
        manager.unzipFile(archive, new File(dir, "out"), 85, "UTF-8");
        Ui.until("password asked", () -> shadowOf(nm).getNotification(3002) != null);
    }

    /** A tar of the given entries, each holding "alpha", handed to the service. */
    private void tarJob(String... entries) throws Exception {
        dir.mkdirs();
        File tar = new File(dir, "docs.tar");
        try (TarOutputStream out = new TarOutputStream(new FileOutputStream(tar))) {
            for (String name : entries) {
                TarEntry entry = new TarEntry(name);
                entry.setSize(5);
                out.putNextEntry(entry);
                out.write("alpha".getBytes());
                out.closeEntry();
            }
        }
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        service = ServiceHost.start();
        UnZipServiceManager manager = UnZipServiceManager.getInstance();
        manager.restart();
        Ui.until("service bound", manager::isConnected);
        manager.unzipFile(tar, new File(dir, "out"), 83, "UTF-8");
    }

    @Test
    public void progressNotificationOpensTheJobListAndCancelAllEndsTheWaitingJob() throws Exception {
        waitingJob();

        Notification progress = shadowOf(nm).getNotification(3001);
        UnZipWorkingMgrActivity jobs = Robolectric.buildActivity(UnZipWorkingMgrActivity.class,
                shadowOf(progress.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView list = (ListView) jobs.findViewById(R.id.workingList);
        Ui.until("job listed", () -> list.getAdapter().getCount() == 1);

        jobs.findViewById(R.id.cancelAllBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.until("job ended", () -> service.currentWork.completed);
        assertEquals(true, service.currentWork.finished);
        assertNull(shadowOf(nm).getNotification(3002));
        assertFalse(new File(dir, "out/docs/a.txt").exists());
    }

    @Test
    public void cancelInThePasswordPromptDropsTheJob() throws Exception {
        waitingJob();
        InputPasswordActivity prompt = Robolectric.buildActivity(InputPasswordActivity.class,
                shadowOf(shadowOf(nm).getNotification(3002).contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        prompt.findViewById(R.id.popup_rightBtn).performClick();

        Ui.until("job ended", () -> service.currentWork.completed);
        assertEquals(true, service.currentWork.finished);
        assertTrue(prompt.isFinishing());
        assertNull(shadowOf(nm).getNotification(3002));
        assertFalse(new File(dir, "out/docs/a.txt").exists());
    }

    /** A 7z archive job queued behind the waiting one is shown with its file count and percent, in both job lists. */
    @Test
    public void queuedSevenZipJobShowsItsPercentRow() throws Exception {
        UnZipService1.sCounter = 4;
        waitingJob();
        File docs = new File(dir, "docs");
        docs.mkdirs();
        File archive = new File(dir, "docs.7z");
        UnZipServiceManager.getInstance().startZip(archive, "", "", "7zip", 5, 0, false, new ArrayList<>(Arrays.asList(docs.getPath())));

        ListView full = Robolectric.buildActivity(UnZipWorkingMgrActivity.class).setup().get().findViewById(R.id.workingList);
        ListView dialog = Robolectric.buildActivity(UnZipWorkingMgrDialog.class).setup().get().findViewById(R.id.workingList);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        for (ListView list : new ListView[] { full, dialog }) {
            Ui.until("both jobs listed", () -> list.getAdapter().getCount() == 2);
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("[ 0 ] Waiting...", ((TextView) row.findViewById(R.id.fileOneTitle)).getText().toString());
            assertEquals("[0%]docs.7z", ((TextView) row.findViewById(R.id.fileAllTitle)).getText().toString());
        }
        UnZipServiceManager.getInstance().stopAndClear();
    }

    /** The closed password prompt leaves the service with no callback of its own: only the manager's stays. */
    @Test
    public void closedPasswordPromptLeavesNoCallbackInTheService() throws Exception {
        waitingJob();
        ActivityController<InputPasswordActivity> prompt = Robolectric.buildActivity(InputPasswordActivity.class,
                shadowOf(shadowOf(nm).getNotification(3002).contentIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        prompt.get().findViewById(R.id.popup_rightBtn).performClick();
        prompt.destroy();
        RemoteCallbackList<?> callbacks = ReflectionHelpers.getField(service, "callbacks");
        assertEquals(1, callbacks.getRegisteredCallbackCount());
    }

    /** A job that ended well keeps its Open button in the full job list opened afterwards. */
    @Test
    public void endedJobOpensItsFolderFromTheFullJobList() throws Exception {
        tarJob("docs/a.txt");
        Ui.until("job ended", () -> service.currentWork != null && service.currentWork.completed);
        UnZipWorkingMgrActivity jobs = Robolectric.buildActivity(UnZipWorkingMgrActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView list = (ListView) jobs.findViewById(R.id.workingList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Open", ((TextView) row.findViewById(R.id.resultBtn)).getText().toString());
        row.findViewById(R.id.resultBtn).performClick();
        assertEquals(new File(dir, "out").getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("startpath"));
    }

    /** A tar job held at its second entry (a named pipe stands where b.txt goes) shows 1 of 2 entries done, in both job lists. */
    @Test
    public void runningTarJobShowsItsEntriesDone() throws Exception {
        File pipe = new File(dir, "out/docs/b.txt");
        pipe.getParentFile().mkdirs();
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        tarJob("docs/a.txt", "docs/b.txt");
        try {
            ListView full = Robolectric.buildActivity(UnZipWorkingMgrActivity.class).setup().get().findViewById(R.id.workingList);
            ListView dialog = Robolectric.buildActivity(UnZipWorkingMgrDialog.class).setup().get().findViewById(R.id.workingList);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            for (ListView list : new ListView[] { full, dialog }) {
                Ui.until("second entry reached", () -> "b.txt".equals(service.currentWork.fileName) && list.getAdapter().getCount() == 1);
                View row = list.getAdapter().getView(0, null, list);
                assertEquals("[1/2] docs.tar", ((TextView) row.findViewById(R.id.fileAllTitle)).getText().toString());
                assertEquals(50, ((ProgressBar) row.findViewById(R.id.fileAllProgress)).getProgress());
            }
        } finally {
            Files.readAllBytes(pipe.toPath());
        }
        Ui.until("job ended", () -> service.currentWork.completed);
    }
}
