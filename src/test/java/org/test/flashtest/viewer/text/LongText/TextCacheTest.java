package org.test.flashtest.viewer.text.LongText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The text viewer's split files: SplitLoadTask writes 1000 lines per file with TextFileWriter,
 * and the list rows read them back through TextCache.
 */
@RunWith(RobolectricTestRunner.class)
public class TextCacheTest {

    private static String line(int i) {
        return i % 3 == 0 ? "" : "line " + i + " 한글 \uD83D\uDE00 tab\there";
    }

    private static void split(File dir, int lines) throws IOException {
        TextFileWriter writer = new TextFileWriter();
        for (int i = 0; i < lines; i++) {
            writer.addText(line(i));
            if ((i + 1) % TextCache.LINES_PER_FILE == 0 || i == lines - 1) {
                writer.writeToFile(new File(dir, String.valueOf(i / TextCache.LINES_PER_FILE)));
                writer.reset();
            }
        }
    }

    @Test
    public void everyLineReadsBackAcrossSplitFiles() throws IOException {
        TextCache cache = TextCache.forContext(RuntimeEnvironment.getApplication());
        split(cache.reset(), 2500);
        TextContainer.TextBuffer out = new TextContainer.TextBuffer();
        for (int i : new int[]{0, 1, 999, 1000, 1001, 2498, 2499, 5, 1500}) {
            cache.getLine(i, out);
            assertEquals(line(i), out.toString());
        }
    }

    @Test
    public void resetDropsThePreviousText() throws IOException {
        TextCache cache = TextCache.forContext(RuntimeEnvironment.getApplication());
        File dir = cache.reset();
        split(dir, 10);
        TextContainer.TextBuffer out = new TextContainer.TextBuffer();
        cache.getLine(4, out);
        assertEquals(line(4), out.toString());

        assertEquals(0, cache.reset().listFiles().length);
        try {
            cache.getLine(4, out);
            fail("a line of the dropped text was served");
        } catch (IOException expected) {
            // the split file is gone
        }
    }
}
