package fc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.filebrowser.copymove.CachedImage;
import app.filebrowser.ui.FileListView;

import callback.ResultCallback;

import fc.dialogs.FCFileDeleteDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;

import pelmelix.movemodule.HiddenzoneService;

/** Folder compare as the start page's tool opens it: two folders compared, a flagged file copied across, two flagged files diffed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class FolderCompareJobTest {

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static int indexOf(FileListView panel, String name) {
        List<CachedImage> items = panel.getItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            if (name.equals(items.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the named row of a panel once its listing shows it. */
    private static void tap(FileListView panel, String name) throws Exception {
        waitFor(() -> indexOf(panel, name) >= 0);
        int i = indexOf(panel, name);
        panel.getListView().performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rows(ListView list, int left, int right) {
        List<String> rows = new ArrayList<String>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list);
            rows.add(((TextView) v.findViewById(left)).getText() + "|" + ((TextView) v.findViewById(right)).getText());
        }
        return rows;
    }

    private static int mark(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (name.contentEquals(((TextView) v.findViewById(R.id.top_view_left)).getText())) {
                return shadowOf(((ImageView) v.findViewById(R.id.divider_cmp)).getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    @Test
    public void subfolderTappedOnItsRightHalfOpensWithEachSideInItsOwnColumn() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "cmpsub");
        write(new File(root, "left/sub"), "l.txt", "left");
        write(new File(root, "right/sub"), "r.txt", "right");

        FolderCompare fc = Robolectric.buildActivity(FolderCompareWrapperAct.class,
                new Intent(RuntimeEnvironment.getApplication(), FolderCompareWrapperAct.class)).setup().get().getCompareActivity();
        tap(fc.leftPanel, "cmpsub");
        tap(fc.leftPanel, "left");
        tap(fc.rightPanel, "cmpsub");
        tap(fc.rightPanel, "right");
        waitFor(() -> indexOf(fc.leftPanel, "sub") >= 0 && indexOf(fc.rightPanel, "sub") >= 0);
        fc.findViewById(R.id.compareBtnLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        ListView cmpList = fc.findViewById(R.id.cmp_list);
        waitFor(() -> fc.resultShown.get() && !fc.compareRunning.get() && rows(cmpList, R.id.top_view_left, R.id.top_view_right).contains("sub|sub"));

        int row = rows(cmpList, R.id.top_view_left, R.id.top_view_right).indexOf("sub|sub");
        float x = fc.getResources().getDisplayMetrics().widthPixels - 1;
        cmpList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        cmpList.performItemClick(null, row, row);
        waitFor(() -> !fc.compareRunning.get() && rows(cmpList, R.id.top_view_left, R.id.top_view_right).size() > 2);
        List<String> result = rows(cmpList, R.id.top_view_left, R.id.top_view_right);
        assertTrue(result.toString(), result.contains("l.txt|") && result.contains("|r.txt"));
    }

    @Test
    public void comparesFoldersCopiesFlaggedFileAndDiffsTwoFiles() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "cmp");
        File left = new File(root, "left");
        File right = new File(root, "right");
        write(left, "same.txt", "same");
        write(right, "same.txt", "same");
        write(left, "only.txt", "only on the left");
        write(left, "note.txt", "one\ntwo\nthree\n");
        write(right, "note.txt", "one\n2\nthree\n");

        FolderCompareWrapperAct wrapper = Robolectric.buildActivity(FolderCompareWrapperAct.class,
                new Intent(RuntimeEnvironment.getApplication(), FolderCompareWrapperAct.class)).setup().get();
        FolderCompare fc = wrapper.getCompareActivity();
        tap(fc.leftPanel, "cmp");
        tap(fc.leftPanel, "left");
        tap(fc.rightPanel, "cmp");
        tap(fc.rightPanel, "right");
        waitFor(() -> indexOf(fc.leftPanel, "only.txt") >= 0 && indexOf(fc.rightPanel, "note.txt") >= 0);
        for (ListView list : new ListView[] {fc.leftPanel.getListView(), fc.rightPanel.getListView()}) {
            assertTrue("both panes show their lists, with or without the focus", list.isShown() && list.getChildCount() > 0);
        }

        // compare: the list pairs the names, the left-only file against a blank
        fc.findViewById(R.id.compareBtnLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        ListView cmpList = fc.findViewById(R.id.cmp_list);
        // the result list's adapter loads its rows in a task of its own
        waitFor(() -> fc.resultShown.get() && !fc.compareRunning.get() && cmpList.getAdapter() != null && cmpList.getAdapter().getCount() > 0);
        List<String> result = rows(cmpList, R.id.top_view_left, R.id.top_view_right);
        assertTrue(result.toString(), result.contains("only.txt|"));
        assertTrue(result.toString(), result.contains("same.txt|same.txt"));
        assertTrue(result.toString(), result.contains("note.txt|note.txt"));
        assertEquals(R.drawable.fc_equal_sign, mark(cmpList, "same.txt"));
        assertEquals(R.drawable.fc_unequal_sign, mark(cmpList, "note.txt"));
        fc.onBackPressed();

        // flag the left-only file and copy it to the right
        fc.findViewById(R.id.selectBtnLayout).performClick();
        tap(fc.leftPanel, "only.txt");
        fc.findViewById(R.id.leftCopyBtnLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.copyBtn).performClick();
        Intent[] job = new Intent[1];
        waitFor(() -> (job[0] = shadowOf(wrapper.getApplication()).getNextStartedService()) != null);
        Robolectric.buildService(HiddenzoneService.class, job[0]).create().startCommand(0, 1);
        File copied = new File(right, "only.txt");
        waitFor(() -> copied.length() == 16);
        assertEquals("only on the left", new String(Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(left, "only.txt").exists());

        // flag note.txt on both sides: compare opens the text diff
        fc.findViewById(R.id.selectBtnLayout).performClick();
        fc.findViewById(R.id.selectBtnLayout).performClick();
        tap(fc.leftPanel, "note.txt");
        tap(fc.rightPanel, "note.txt");
        fc.findViewById(R.id.compareBtnLayout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.okBtn).performClick();
        Intent diff = shadowOf(wrapper).getNextStartedActivity();
        if (diff == null) {
            diff = shadowOf(fc).getNextStartedActivity();
        }
        TextFileDiffAct diffScreen = Robolectric.buildActivity(TextFileDiffAct.class, diff).setup().get();
        ListView lines = diffScreen.findViewById(R.id.list);
        waitFor(() -> lines.getAdapter() != null);
        assertEquals(List.of("one|one", "two|2", "three|three"), rows(lines, R.id.leftTv, R.id.rightTv));
    }

    @Test
    public void deleteDialogListsTheFilesAndReportsTheDeleteButton() throws Exception {
        FolderCompare fc = Robolectric.buildActivity(FolderCompareWrapperAct.class,
                new Intent(RuntimeEnvironment.getApplication(), FolderCompareWrapperAct.class)).setup().get().getCompareActivity();
        CachedImage item = new CachedImage(write(new File(Environment.getExternalStorageDirectory(), "cmpdel"), "gone.txt", "gone"));
        ArrayList<CachedImage> items = new ArrayList<CachedImage>(List.of(item));
        Object[] result = new Object[1];
        FCFileDeleteDialog dialog = new FCFileDeleteDialog(fc, "Delete", items, new ResultCallback() {
            @Override
            public void run(Object o) {
                result[0] = o;
            }
        }) {
        };
        dialog.show();
        assertEquals("Delete", ((TextView) dialog.findViewById(R.id.titleTv)).getText().toString());
        ListView list = dialog.findViewById(R.id.fileList);
        assertEquals("gone.txt", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.nameTv)).getText().toString());
        dialog.findViewById(R.id.deleteBtn).performClick();
        assertEquals(Boolean.TRUE, result[0]);
    }
}
