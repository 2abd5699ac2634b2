package fc.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text diff lines up inserted, deleted and unchanged lines, each numbered once. */
@RunWith(RobolectricTestRunner.class)
public class TextFileDiffActTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** The diff of the two texts, once its list has an adapter. */
    private ListView diffList(String left, String right) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextFileDiffAct.class)
                .putExtra("left_path", file("l.txt", left))
                .putExtra("right_path", file("r.txt", right));
        TextFileDiffAct diff = Robolectric.buildActivity(TextFileDiffAct.class, intent).setup().get();
        ListView list = diff.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    @Test
    public void insertAndDeleteKeepTheUnchangedLinesInPlace() throws Exception {
        ListView list = diffList("a\nb\nc\nd\ne\n", "a\nx\nb\nd\ne\n");
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) v.findViewById(R.id.lineTv)).getText() + " " + ((TextView) v.findViewById(R.id.leftTv)).getText()
                    + "|" + ((TextView) v.findViewById(R.id.rightTv)).getText());
        }
        assertEquals(List.of("1 a|a", "2 |x", "3 b|b", "4 c|", "5 d|d", "6 e|e"), rows);
    }

    @Test
    public void aChangeOfOneLineIntoTwoShowsBothNewLines() throws Exception {
        ListView list = diffList("a\nb\nc\n", "a\nx\ny\nc\n");
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) v.findViewById(R.id.leftTv)).getText() + "|" + ((TextView) v.findViewById(R.id.rightTv)).getText());
        }
        assertEquals(List.of("a|a", "b|x", "|y", "c|c"), rows);
    }
}
