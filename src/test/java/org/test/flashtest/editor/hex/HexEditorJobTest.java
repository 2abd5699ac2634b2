package org.test.flashtest.editor.hex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.filebrowser.copymove.CachedImage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** The hex editor as the hex viewer's "edit" opens it: search, go to, edit, batch file, save. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class HexEditorJobTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static TextView hexRow(HexEditorActivity editor, int row) {
        ListView list = editor.findViewById(R.id.hexList);
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.hexTv);
    }

    private static void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void searchGotoEditBatchAndSaveWriteTheFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "hex/data.bin");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "Hello hex world, Hello!".getBytes(StandardCharsets.US_ASCII));
        HexEditorActivity editor = Robolectric.buildActivity(HexEditorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HexEditorActivity.class).putExtra("filepath", file.getPath()))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // search "Hello": two matches
        editor.findViewById(R.id.searchIv).performClick();
        ((EditText) editor.findViewById(R.id.inputEdit)).setText("Hello");
        editor.findViewById(R.id.searchBtn).performClick();
        String found = String.format(editor.getString(R.string.searchFound), 2, 1, 2);
        waitFor(() -> found.equals(((TextView) editor.findViewById(R.id.searchFound)).getText().toString()));

        // go to address 0x11: the byte is selected on the second row
        editor.findViewById(R.id.goIv).performClick();
        Dialog go = ShadowDialog.getLatestDialog();
        ((EditText) go.findViewById(R.id.movetoAddr_edit)).setText("11");
        positive(go);
        shadowOf(Looper.getMainLooper()).idle();
        Spanned row1 = (Spanned) hexRow(editor, 1).getText();
        BackgroundColorSpan[] sel = row1.getSpans(0, row1.length(), BackgroundColorSpan.class);
        assertEquals(1, sel.length);
        assertEquals(3, row1.getSpanStart(sel[0]));

        // tap the first byte and write 4A ('J') through the edit dialog
        TextView row0 = hexRow(editor, 0);
        long t = SystemClock.uptimeMillis();
        row0.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row0.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("48", ((EditText) edit.findViewById(R.id.inputEd)).getText().toString());
        ((EditText) edit.findViewById(R.id.inputEd)).setText("4A");
        edit.findViewById(R.id.saveBtn).performClick();
        edit.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hexRow(editor, 0).getText().toString().startsWith("4A 65"));

        // the edit goes to a batch file, is undone, and comes back from the batch file
        shadowOf(editor).clickMenuItem(R.id.menu_create_batch);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        File batch = new File(file.getPath() + ".bat");
        waitFor(() -> batch.length() > 0);
        editor.findViewById(R.id.undoIv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hexRow(editor, 0).getText().toString().startsWith("48 65"));
        shadowOf(editor).clickMenuItem(R.id.menu_apply_batch);
        Dialog open = ShadowDialog.getLatestDialog();
        AbsListView[] files = {open.findViewById(R.id.listview), open.findViewById(R.id.gridview)};
        waitFor(() -> files[0].getAdapter() != null && files[0].getAdapter().getCount() >= 2
                || files[1].getAdapter() != null && files[1].getAdapter().getCount() >= 2);
        AbsListView shown = files[0].getAdapter() != null ? files[0] : files[1];
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            if (batch.equals(((CachedImage) shown.getAdapter().getItem(i)).file)) {
                shown.performItemClick(null, i, i);
            }
        }
        waitFor(() -> hexRow(editor, 0).getText().toString().startsWith("4A 65"));

        // save: the edit is written in place, the original kept as data.bak
        editor.findViewById(R.id.saveIv).performClick();
        positive(ShadowDialog.getLatestDialog());
        waitFor(() -> new File(file.getParent(), "data.bak").exists() && file.length() == 23 && readFirst(file) == 'J');
        assertArrayEquals("Jello hex world, Hello!".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(file.toPath()));
        assertArrayEquals("Hello hex world, Hello!".getBytes(StandardCharsets.US_ASCII),
                Files.readAllBytes(new File(file.getParent(), "data.bak").toPath()));
    }

    private static int readFirst(File f) {
        try {
            return Files.readAllBytes(f.toPath())[0];
        } catch (Exception e) {
            return -1;
        }
    }
}
