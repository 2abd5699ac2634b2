package org.test.flashtest.sdcardcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelmelix.movemodule.ServiceHost.until;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageJobTest;
import org.test.flashtest.browser.BrowserHost;
import org.test.flashtest.sdcardcleaner.dialog.CustomPopupDialog;
import org.test.flashtest.sdcardcleaner.service.DuplicateFileSearchService;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;

import model.BigFileItem;
import wf.FileItem;

/** Job 34: the SD-card optimizer's finders find files that really go (deleted or to the recycle bin), its storage usage and its settings. */
@RunWith(RobolectricTestRunner.class)
public class SDCardOptimizerJobTest {
    private File root;
    private SDCardOptimizerAct optimizer;

    @Before
    public void openOptimizer() throws Exception {
        StartPageJobTest.host();
        root = Environment.getExternalStorageDirectory();
        optimizer = Robolectric.buildActivity(SDCardOptimizerAct.class).setup().get();
        StartPageJobTest.waitFor(() -> true);
    }

    private static File sized(File f, long size) throws Exception {
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(size);
        }
        return f;
    }

    /** Taps the optimizer's button and starts the screen it opens. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        optimizer.findViewById(button).performClick();
        Intent next = shadowOf(optimizer).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Answers the search-mode question with a deep search through the folders. */
    private static void deepSearch() {
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<File> found(ListView list) {
        List<File> files = new ArrayList<>();
        Adapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) files.add(((BigFileItem) rows.getItem(i)).file);
        return files;
    }

    /** Taps the row of the file, picks delete, and answers the delete question (to the recycle bin or not). */
    private static void deleteRow(ListView list, File file, boolean toRecycleBin) throws Exception {
        int i = found(list).indexOf(file);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        until("delete question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useTrashCanChk) != null);
        ((CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useTrashCanChk)).setChecked(toRecycleBin);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(file.getName() + " gone from the list", () -> !found(list).contains(file));
    }

    @Test
    public void largeFileFinderMovesTheLargestFileToTheRecycleBin() throws Exception {
        File big = sized(new File(root, "Movies/big.bin"), 2 << 20);
        File small = BrowserHost.file(new File(root, "Movies"), "small.txt", "small");
        FindLargeFileActivity finder = open(R.id.findLargeBtn, FindLargeFileActivity.class);
        deepSearch();
        ListView list = finder.findViewById(R.id.listView);
        until("big.bin found", () -> found(list).contains(big));
        assertFalse(found(list).contains(small));

        deleteRow(list, big, true);
        assertFalse(big.exists());
        assertTrue(small.exists());
        assertEquals(1, Files.walk(new File(root, ".RecycleBin").toPath())
                .filter(p -> p.getFileName().toString().contains("big.bin") && Files.isRegularFile(p)).count());
    }

    @Test
    public void zeroByteFileFinderDeletesEmptyFiles() throws Exception {
        File empty = sized(new File(root, "Docs/empty.txt"), 0);
        File full = BrowserHost.file(new File(root, "Docs"), "full.txt", "data");
        FindZeroByteFileActivity finder = open(R.id.findEmptyFileBtn, FindZeroByteFileActivity.class);
        deepSearch();
        ListView list = finder.findViewById(R.id.listView);
        until("empty.txt found", () -> found(list).contains(empty));
        assertFalse(found(list).contains(full));

        deleteRow(list, empty, false);
        assertFalse(empty.exists());
        assertTrue(full.exists());
    }

    @Test
    public void emptyFolderFinderDeletesFoldersThatHoldNothing() throws Exception {
        File old = new File(root, "Old/nothing");
        old.mkdirs();
        BrowserHost.file(new File(root, "Kept"), "a.txt", "a");
        FindEmptyFolderActivity finder = open(R.id.findEmptyFolderBtn, FindEmptyFolderActivity.class);
        ListView list = finder.findViewById(R.id.listView);
        until("Old/nothing found", () -> found(list).contains(old));
        assertFalse(found(list).contains(new File(root, "Kept")));

        deleteRow(list, old, false);
        assertFalse(old.exists());
        assertTrue(new File(root, "Kept/a.txt").exists());
    }

    @Test
    public void duplicateFinderDeletesTheNewerCopies() throws Exception {
        File first = BrowserHost.file(new File(root, "Docs"), "report.txt", "same content");
        first.setLastModified(System.currentTimeMillis() - 86400000L);
        File copy = BrowserHost.file(new File(root, "Backup"), "report.txt", "same content");
        File other = BrowserHost.file(new File(root, "Backup"), "other.txt", "same length!");
        FindDuplicateFileActivity finder = open(R.id.findDuplicateFileBtn, FindDuplicateFileActivity.class);
        ExpandableListView list = finder.findViewById(R.id.listView);
        until("one group of duplicates", () -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

        finder.findViewById(R.id.selectListBtn).performClick();
        ListView rules = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_scrollList);
        rules.performItemClick(null, 0, 0); // select all but the oldest of each group
        StartPageJobTest.waitFor(() -> true);
        finder.findViewById(R.id.deleteListBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        until("delete question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.useTrashCanChk) != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        until("the copy deleted", () -> !copy.exists());
        assertTrue(first.exists());
        assertTrue(other.exists());
    }

    /** Copies are found among files of their size that share their first 16 KB but end otherwise. */
    @Test
    public void duplicateFinderFindsCopiesAmongFilesThatStartAlike() throws Exception {
        for (int i = 0; i < 10; i++) {
            try (RandomAccessFile out = new RandomAccessFile(sized(new File(root, "Disks/d" + i + ".img"), 20000), "rw")) {
                out.seek(19999);
                out.write(i % 5); // d0 and d5, d1 and d6, ... are copies
            }
        }
        FindDuplicateFileActivity finder = open(R.id.findDuplicateFileBtn, FindDuplicateFileActivity.class);
        ExpandableListView list = finder.findViewById(R.id.listView);
        until("five groups of copies", () -> list.getExpandableListAdapter().getGroupCount() == 5);
        for (int g = 0; g < 5; g++) assertEquals(2, list.getExpandableListAdapter().getChildrenCount(g));
    }

    /** Left while it searches, the duplicate finder goes on under the search service's notification, which goes when it is back. */
    @Test
    public void aDuplicateSearchLeftRunningShowsTheServicesNotification() throws Exception {
        BrowserHost.file(new File(root, "Docs"), "a.txt", "same");
        BrowserHost.file(new File(root, "Backup"), "a.txt", "same");
        optimizer.findViewById(R.id.findDuplicateFileBtn).performClick();
        ActivityController<FindDuplicateFileActivity> finder = Robolectric.buildActivity(FindDuplicateFileActivity.class,
                shadowOf(optimizer).getNextStartedActivity()).create().start().resume();
        finder.pause(); // before the search's result reaches the screen
        Application app = RuntimeEnvironment.getApplication();
        Intent launched = shadowOf(app).getNextStartedService();
        assertEquals(DuplicateFileSearchService.class.getName(), launched.getComponent().getClassName());
        Robolectric.buildService(DuplicateFileSearchService.class, launched).create().startCommand(0, 1);
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(14);
        assertEquals(app.getString(R.string.sdopt_duplicate_file_finder), shown.extras.getString(Notification.EXTRA_TEXT));

        finder.resume();
        assertEquals(DuplicateFileSearchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ExpandableListView list = finder.get().findViewById(R.id.listView);
        until("the group listed", () -> list.getExpandableListAdapter().getGroupCount() == 1);
    }

    @Test
    public void storageUsageListsFoldersLargestFirst() throws Exception {
        sized(new File(root, "Movies/big.bin"), 3000);
        BrowserHost.file(new File(root, "Docs"), "a.txt", "12345");
        SDCardStatusActivity usage = open(R.id.sdcardStatusBtn, SDCardStatusActivity.class);
        ListView list = usage.findViewById(R.id.listView);
        until("folders measured", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        FileItem movies = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileItem item = (FileItem) list.getAdapter().getItem(i);
            if ("Movies".equals(item.name)) movies = item;
            if ("Docs".equals(item.name)) assertEquals(5, item.size);
        }
        assertEquals(3000, movies.size);
        assertEquals(1, movies.rank);

        int at = names(list).indexOf("Movies");
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        until("Movies opened", () -> names(list).contains("big.bin"));
        assertEquals("..", names(list).get(0));
        usage.onBackPressed();
        until("back at the top", () -> names(list).contains("Docs"));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((FileItem) list.getAdapter().getItem(i)).name);
        return names;
    }

    @Test
    public void settingsLetTheFindersListHiddenFiles() throws Exception {
        File hidden = sized(new File(root, "Movies/.hidden.bin"), 2 << 20);
        shadowOf(optimizer).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(optimizer).getNextStartedActivity();
        assertEquals(SDCardOptimizerPref.class.getName(), next.getComponent().getClassName());
        SDCardOptimizerPref settings = Robolectric.buildActivity(SDCardOptimizerPref.class, next).setup().get();
        android.preference.CheckBoxPreference protect =
                (android.preference.CheckBoxPreference) settings.findPreference("sdopt_protect_hidden_file");
        assertTrue(protect.isChecked());
        settings.getPreferenceScreen().onItemClick(null, null, position(settings, protect), 0);
        assertFalse(protect.isChecked());

        FindLargeFileActivity finder = open(R.id.findLargeBtn, FindLargeFileActivity.class);
        deepSearch();
        ListView list = finder.findViewById(R.id.listView);
        until(".hidden.bin found", () -> found(list).contains(hidden));
    }

    @SuppressWarnings("deprecation")
    private static int position(SDCardOptimizerPref settings, android.preference.Preference p) {
        android.widget.ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) if (rows.getItem(i) == p) return i;
        throw new AssertionError("not shown: " + p.getKey());
    }

    @Test
    public void popupDialogShowsItsTitleAndMessageAndOkClosesIt() throws Exception {
        CustomPopupDialog popup = new CustomPopupDialog(optimizer, "Done", "3 files deleted") {
        };
        popup.show();
        assertEquals("Done", ((TextView) popup.findViewById(R.id.titleTv)).getText().toString());
        assertEquals("3 files deleted", ((TextView) popup.findViewById(R.id.messageTv)).getText().toString());
        popup.findViewById(R.id.okBtn).performClick();
        assertFalse(popup.isShowing());
    }
}
