package org.test.flashtest.util.lollipop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;
import app.settings.AppPrefs;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.test.flashtest.StartPageJobTest;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.otg.OtgGrantJobTest.UsbDrive;

/** Job 62, SD card: write access to the card's root is granted through the document tree picker. */
@RunWith(RobolectricTestRunner.class)
public class SdCardGrantTest {

    @Before
    public void setUp() throws Exception {
        StartPageJobTest.host();
        DocumentFileUtils.treeUriCache = "";
        ExternalStorage.externalSdPath = ""; // found again on this test's storage
    }

    @After
    public void tearDown() {
        // The granted tree and the card's path stay in static state the next test's process won't have.
        DocumentFileUtils.treeUriCache = "";
        ExternalStorage.externalSdPath = "";
    }

    @Test
    public void pickedCardRootIsSavedAsTheWriteTree() {
        File card = new File(ExternalStorage.getExternalSdPath(RuntimeEnvironment.getApplication()));
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", card, "SD card",
                UserHandle.getUserHandleForUid(Process.myUid()), Environment.MEDIA_MOUNTED)
                .setIsPrimary(false).setIsRemovable(true).setFsUuid("1234-ABCD").build());
        UsbDrive.attach(card, "1234-ABCD:");

        Intent start = new Intent(RuntimeEnvironment.getApplication(), LollipopFileActivity.class)
                .putExtra("file", new File(card, "DCIM/a.jpg"));
        LollipopFileActivity screen = Robolectric.buildActivity(LollipopFileActivity.class, start).setup().get();
        screen.findViewById(R.id.okBtn).performClick();
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        if (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) {
            // The per-volume access screen answers "cancelled" at once since Android 10.
            shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            asked = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(UsbDrive.tree()));

        assertEquals(UsbDrive.tree().toString(), AppPrefs.getStringPrefOr(screen, "doc_tree_uri", ""));
        assertEquals(screen.getString(R.string.lollipop_write_access_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** With write access granted, copying a source that can't be read onto the card fails and leaves no empty file. */
    @Test
    public void copyOfAnUnreadableSourceOntoTheCardWritesNothing() throws Exception {
        File card = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card");
        card.mkdirs();
        ExternalStorage.externalSdPath = card.getPath();
        DocumentFileUtils.treeUriCache = "content://org.test.usbdrive/tree/card";
        File copy = new File(card, "a.txt");
        assertFalse(FileUtils.copyFile(RuntimeEnvironment.getApplication(), new File(card, "missing.txt"), copy, new AtomicBoolean()));
        assertFalse(copy.exists());
    }
}
