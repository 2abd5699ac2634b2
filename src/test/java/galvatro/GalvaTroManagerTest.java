package galvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rootfile.ChildFileEntry;
import rootfile.FileItem;
import rootfile.FilePermissions;
import rootfile.FileSorter;

/** The root explorer lists a folder through the root shell ("ls -a -l" via su). */
public class GalvaTroManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts the shell as the browser does and waits for its "started" notice. */
    private static void startShell() throws InterruptedException {
        if (GalvaTroManager.getInstance().shellRunning) {
            return;
        }
        final CountDownLatch started = new CountDownLatch(1);
        Listener listener = new Listener() {
            @Override
            public void onUpdate() {
                started.countDown();
            }
        };
        GalvaTroManager.getInstance().addListener(listener);
        GalvaTroManager.getInstance().startShell();
        started.await(10, TimeUnit.SECONDS);
        GalvaTroManager.getInstance().removeListener(listener);
    }

    @Test
    public void listsAFolderThroughSuWithTypesSizesLinksAndModes() throws Exception {
        File dir = tmp.getRoot();
        File file = new File(dir, "my file.txt");
        try (FileWriter w = new FileWriter(file)) {
            w.write("hello");
        }
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r-----"));
        new File(dir, "sub").mkdir();
        new File(dir, ".h").createNewFile();
        Files.createSymbolicLink(new File(dir, "link").toPath(), file.toPath());

        startShell();
        boolean[] ran = new boolean[1];
        ChildFileEntry[] entries = GalvaTroManager.getInstance().listEntries(dir, ran);
        assertTrue(ran[0]);

        Map<String, ChildFileEntry> byName = new HashMap<>();
        List<FileItem> rows = new ArrayList<>();
        for (ChildFileEntry e : entries) {
            byName.put(e.getName(), e);
            rows.add(new FileItem(e.getName(), e.isDirectory(), e));
        }
        assertEquals(4, byName.size());
        assertTrue(byName.get("sub").isDirectory());
        assertTrue(byName.get("link").isSymbolicLink());
        assertEquals(file.getPath(), byName.get("link").getLinkTarget());
        ChildFileEntry plain = byName.get("my file.txt");
        assertFalse(plain.isDirectory());
        assertEquals(5, plain.length());
        assertEquals(file.getPath(), plain.getPath());
        assertTrue(plain.getPermissionString().startsWith("rw-r----- root root"));

        // A copy made as root takes the source's owner and mode from its listing entry.
        FilePermissions perms = new FilePermissions(plain.getEntry().getPermissions());
        assertEquals("0640", perms.buildChmodCommand(perms).toString());
        assertEquals("root:root", perms.buildChownCommand().toString());

        // The browser's default order: folders on top, then names.
        FileSorter.create(32, true, true, true).sort(rows);
        List<String> names = new ArrayList<>();
        for (FileItem row : rows) {
            names.add(row.name);
        }
        assertEquals(Arrays.asList("sub", ".h", "link", "my file.txt"), names);
    }

    @Test
    public void aFolderThatIsNotThereListsNothing() throws Exception {
        startShell();
        boolean[] ran = new boolean[1];
        ChildFileEntry[] entries = GalvaTroManager.getInstance().listEntries(new File(tmp.getRoot(), "gone"), ran);
        assertEquals(0, entries.length);
    }
}
