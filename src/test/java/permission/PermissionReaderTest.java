package permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The details dialog and the permission editor read a file's mode as "ls -l" shows it. */
public class PermissionReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void modeStringOfFileAndFolder() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r-----"));
        boolean[] ok = new boolean[1];
        assertEquals("-rw-r-----", PermissionReader.readPermissionString(file, ok));
        assertTrue(ok[0]);
        assertTrue(PermissionReader.readPermission(tmp.getRoot(), ok).startsWith("d"));
    }

    @Test
    public void missingFileIsNotRead() {
        boolean[] ok = new boolean[1];
        PermissionReader.readPermissions(new File(tmp.getRoot(), "gone"), ok);
        assertFalse(ok[0]);
    }
}
