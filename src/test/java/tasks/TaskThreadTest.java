package tasks;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.imageload.SmbFileItem;
import app.imageload.SmbListTask;
import app.imageload.SmbServerEntry;
import app.imageload.SmbSession;
import app.sort.FileSorter;

/** The SMB browser's remote pane: a share listed through the worker thread, as the pane sorts it. */
@RunWith(RobolectricTestRunner.class)
public class TaskThreadTest {
    private static SambaPeer peer;

    @BeforeClass
    public static void startServer() throws Exception {
        peer = new SambaPeer();
        new File(peer.share, "docs").mkdir();
        for (String name : new String[]{"b.txt", "a10.txt", "a2.txt"}) {
            try (FileWriter w = new FileWriter(new File(peer.share, name))) {
                w.write(name);
            }
        }
        TaskThread.init();
        TaskThread.getInstance().startWorker();
    }

    @AfterClass
    public static void stopServer() {
        TaskThread.getInstance().stop(false);
        peer.stop();
    }

    private static SmbListTask list(String user, String password) throws Exception {
        SmbSession.getInstance().setFromEntry(new SmbServerEntry(-1, peer.address(), user, password));
        String url = SmbSession.getInstance().getUrl();
        SmbFileItem root = new SmbFileItem(SmbSession.getInstance().getAuth(), url, 2, 0, true, url);
        SmbListTask task = new SmbListTask(root, true, false, false);
        TaskThread.getInstance().enqueue(task);
        task.get();
        return task;
    }

    @Test
    public void listsTheShareFoldersFirstInNaturalOrder() throws Exception {
        SmbListTask task = list("root", "pass");
        assertEquals(1, task.get());
        FileSorter.create(32, true, true, true).sort(task.files);
        List<String> names = new ArrayList<>();
        for (SmbFileItem item : task.files) {
            names.add(item.name);
        }
        assertEquals(Arrays.asList("docs", "a2.txt", "a10.txt", "b.txt"), names);
        assertEquals(2, task.files[0].kind);
    }

    @Test
    public void aWrongPasswordEndsTheListingWithAnError() throws Exception {
        SmbListTask task = list("root", "wrong");
        assertEquals(-1, task.get());
        assertEquals(null, task.files);
    }

    @Test
    public void aCancelledListingEndsAtOnceAsCancelled() throws Exception {
        SmbListTask task = new SmbListTask(null, true, false, false);
        task.cancelled = true;
        TaskThread.getInstance().enqueue(task);
        assertEquals(2, task.get());
    }
}
