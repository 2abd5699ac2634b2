package pelmelix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.runStartedService;
import static pelmelix.movemodule.ServiceHost.until;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageJobTest;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CacheUtil;

import pelmelix.movemodule.FileCopyNotificationActivity;
import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.ServiceHost;
import pinlock.PinStore;
import recyclebin.RecycleItem;

/** Job 38: the PIN-protected hidden zone: a PIN set, files moved in and out through the file service, its progress screen. */
@RunWith(RobolectricTestRunner.class)
public class HiddenZoneJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File root;
    private File docs;

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        root = Environment.getExternalStorageDirectory();
        docs = new File(root, "Docs");
        BrowserHost.file(docs, "a.txt", "secret");
    }

    /** Types a four-digit PIN into the lock screen. */
    private static void pin(LockActivity lock, String digits) {
        ((EditText) lock.findViewById(R.id.pinEt)).setText(digits);
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The zone opened from the start page, with its unlock screen. */
    private static HiddenZoneActivity openZone(StartPageActivity page) {
        StartPageJobTest.tap(page.findViewById(R.id.hiddenzone_tv));
        Intent open = StartPageJobTest.nextStarted(page);
        assertEquals(HiddenZoneActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(HiddenZoneActivity.class, open).setup().get();
    }

    private static UnlockActivity unlockScreen(HiddenZoneActivity zone) {
        Intent unlock = shadowOf(zone).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(UnlockActivityApi23.class, unlock).setup().get();
    }

    @Test
    public void pinSetThenAFileMovesIntoTheZoneAndOutAgain() throws Exception {
        StartPageActivity page = StartPageJobTest.startPage();
        StartPageJobTest.tap(page.findViewById(R.id.hiddenzone_tv));
        String ask = String.format(page.getString(R.string.hidden_zone_require_pincode), page.getString(R.string.hidden_cabinet));
        until("PIN notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ask.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        yes();
        Intent setup = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SetupPasswordActivity.class.getName(), setup.getComponent().getClassName());
        SetupPasswordActivity setPin = Robolectric.buildActivity(SetupPasswordActivity.class, setup).setup().get();
        pin(setPin, "1234");
        assertFalse(setPin.isFinishing());
        pin(setPin, "1234");
        assertTrue(setPin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setPin).getResultCode());
        assertTrue(PinStore.getInstance().verifyPin("1234"));

        FileBrowserActivity browser = BrowserHost.open(docs, root);
        BrowserHost.fileMenu(browser, "a.txt", 62);
        yes();
        runStartedService();
        until("a.txt moved in", () -> !new File(docs, "a.txt").exists());

        ListView list = unlockedZone(page).findViewById(R.id.listView);
        until("a.txt moved out", () -> new File(root, "a.txt").exists() && list.getAdapter().getCount() == 0);
        assertEquals("secret", read(new File(root, "a.txt")));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The zone opened and unlocked with the PIN, its only item (a.txt) moved out to the storage's top folder. */
    private HiddenZoneActivity unlockedZone(StartPageActivity page) throws Exception {
        HiddenZoneActivity zone = openZone(page);
        UnlockActivity unlock = unlockScreen(zone);
        pin(unlock, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        shadowOf(zone).receiveResult(unlock.getIntent(), Activity.RESULT_OK, shadowOf(unlock).getResultIntent());
        ListView list = zone.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("a.txt", ((RecycleItem) list.getAdapter().getItem(0)).getName());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        zone.findViewById(R.id.moveOutBtn).performClick();
        Button ok = ShadowDialog.getLatestDialog().findViewById(R.id.ok);
        BrowserHost.settle();
        ok.performClick();
        runStartedService();
        return zone;
    }

    @Test
    public void movingOutOntoAFileOfTheSameNameOverwritesItOnlyAfterYes() throws Exception {
        PinStore.getInstance().savePin("1234");
        ServiceHost.hide(new File(docs, "a.txt"));
        BrowserHost.file(root, "a.txt", "older");
        HiddenZoneActivity zone = unlockedZone(StartPageJobTest.startPage());
        String question = zone.getString(R.string.hidden_zone_overwrite_question, "a.txt");
        until("overwrite question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("older", read(new File(root, "a.txt")));

        yes();
        runStartedService();
        ListView list = zone.findViewById(R.id.listView);
        until("a.txt moved out over the older one", () -> list.getAdapter().getCount() == 0);
        assertEquals("secret", read(new File(root, "a.txt")));
    }

    @Test
    public void aPinIsSetOnlyWhenTheSecondEntryMatches() {
        SetupPasswordActivity setPin = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        pin(setPin, "1234");
        pin(setPin, "9999");
        assertEquals(setPin.getString(R.string.hidden_zone_password_mismatch),
                ((TextView) setPin.findViewById(R.id.messageTv)).getText().toString());
        assertFalse(setPin.isFinishing());
        assertFalse(PinStore.getInstance().hasPinCode());

        pin(setPin, "1234");
        assertTrue(setPin.isFinishing());
        assertEquals("1234", shadowOf(setPin).getResultIntent().getStringExtra("save_pin_code"));
        assertTrue(PinStore.getInstance().verifyPin("1234"));
    }

    @Test
    public void aWrongPinKeepsTheZoneLocked() {
        PinStore.getInstance().savePin("1234");
        HiddenZoneActivity zone = openZone(StartPageJobTest.startPage());
        UnlockActivity unlock = unlockScreen(zone);
        pin(unlock, "4321");
        assertFalse(unlock.isFinishing());
        assertEquals(unlock.getString(R.string.hidden_zone_wrong_password),
                ((TextView) unlock.findViewById(R.id.messageTv)).getText().toString());

        unlock.onBackPressed();
        shadowOf(zone).receiveResult(unlock.getIntent(), shadowOf(unlock).getResultCode(), null);
        assertTrue(zone.isFinishing());
    }

    /** The notification of a running job opens the progress screen, which follows the job to its end. */
    @Test
    public void notificationOpensTheProgressOfTheRunningJob() throws Exception {
        HiddenzoneService service = Robolectric.buildService(HiddenzoneService.class).create().get();
        CountDownLatch hold = new CountDownLatch(1);
        new Handler((Looper) ReflectionHelpers.getField(service, "looper")).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        CacheUtil.writeStringArray(app, "to_hidden", new String[] {"a.txt"});
        service.onStartCommand(new Intent(app, HiddenzoneService.class).setAction("move_to_hidden")
                .putExtra("current_folder", docs.getPath()).putExtra("cache_file", "to_hidden"), 0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        Intent screen = shadowOf(shown.contentIntent).getSavedIntent();
        FileCopyNotificationActivity progress = Robolectric.buildActivity(FileCopyNotificationActivity.class, screen).setup().get();
        assertFalse(progress.isFinishing());

        hold.countDown();
        Button close = progress.findViewById(R.id.cancelBtn);
        until("job ended on screen", () -> progress.getString(R.string.close_btn).contentEquals(close.getText()));
        assertEquals(progress.getString(R.string.to_hidden_cabinet), progress.getTitle().toString());
        assertFalse(new File(docs, "a.txt").exists());
    }

    /** A move into the zone whose list of names can't be read ends as failed, not as done with nothing moved. */
    @Test
    public void anUnreadableListEndsTheMoveInAsFailed() throws Exception {
        Files.write(new File(app.getCacheDir(), "to_hidden").toPath(), new byte[] {1, 2, 3});
        app.startService(new Intent(app, HiddenzoneService.class).setAction("move_to_hidden")
                .putExtra("current_folder", docs.getPath()).putExtra("cache_file", "to_hidden"));
        runStartedService();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String failed = app.getString(R.string.moved_hidden_n_directories_and_n_files_and_failed, 0, 0);
        until("failure shown", () -> !shadowOf(nm).getAllNotifications().isEmpty() && failed.contentEquals(
                shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT)));
        assertTrue(new File(docs, "a.txt").exists());
    }
}
