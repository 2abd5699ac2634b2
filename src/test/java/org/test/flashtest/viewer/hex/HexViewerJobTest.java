package org.test.flashtest.viewer.hex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;

/** The hex viewer as the browser's "hex viewer" item starts it: lines of bytes, text search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class HexViewerJobTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private HexViewerActivity open(byte[] content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "data.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HexViewerActivity.class).putExtra("filepath", f.getPath());
        HexViewerActivity viewer = Robolectric.buildActivity(HexViewerActivity.class, intent).setup().visible().get();
        ListView list = viewer.findViewById(R.id.hexList);
        waitFor(() -> list.getAdapter() != null);
        return viewer;
    }

    private static String search(HexViewerActivity viewer, String text) throws Exception {
        shadowOf(viewer).clickMenuItem(R.id.menu_search);
        ((EditText) viewer.findViewById(R.id.inputEdit)).setText(text);
        viewer.findViewById(R.id.searchBtn).performClick();
        TextView found = viewer.findViewById(R.id.searchFound);
        // the count is shown as each match is found: read it once the search has ended and hidden its progress
        waitFor(() -> found.getText().length() > 0 && viewer.findViewById(R.id.progress).getVisibility() == View.GONE);
        return found.getText().toString();
    }

    @Test
    public void bytesAreListedAndTextIsFound() throws Exception {
        HexViewerActivity viewer = open("Hello, hex world!\u0001 and the world again".getBytes("US-ASCII"));
        ListView list = viewer.findViewById(R.id.hexList);
        TextView hex = list.getAdapter().getView(0, null, list).findViewById(R.id.hexTv);
        TextView ascii = list.getAdapter().getView(1, null, list).findViewById(R.id.asciiTv);
        assertTrue(hex.getText().toString().startsWith("48 65 6C 6C 6F 2C"));
        assertTrue(ascii.getText().toString().startsWith("!. and"));
        assertEquals("2 found (1/2)", search(viewer, "world"));
    }

    @Test
    public void hexSearchFindsAMatchThatBeginsInsideAFailedPartialMatch() throws Exception {
        HexViewerActivity viewer = open("xAAAB".getBytes("US-ASCII"));
        viewer.findViewById(R.id.hexSearchChk).performClick();
        assertEquals("1 found (1/1)", search(viewer, "41 41 42"));
    }

    @Test
    public void aMatchOverThreeLinesIsHighlightedOnTheMiddleLine() throws Exception {
        HexViewerActivity viewer = open("The quick brown fox jumps over the lazy dog".getBytes("US-ASCII"));
        assertEquals("1 found (1/1)", search(viewer, "quick brown fox jumps over the lazy"));
        ListView list = viewer.findViewById(R.id.hexList);
        CharSequence middle = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.hexTv)).getText();
        assertTrue(middle instanceof Spanned && ((Spanned) middle).getSpans(0, middle.length(), BackgroundColorSpan.class).length == 1);
    }
}
