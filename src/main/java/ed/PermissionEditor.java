package ed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.test.flashtest.util.AppLog;

/**
 * Writes the nine rwx bits that the permission dialog edits onto a file.
 */
public class PermissionEditor {

    /**
     * Returns true when the file's mode was set; a missing file or a refused change gives false.
     */
    public boolean applyPermissions(File file, boolean userRead, boolean userWrite, boolean userExec,
                                    boolean groupRead, boolean groupWrite, boolean groupExec,
                                    boolean otherRead, boolean otherWrite, boolean otherExec) {
        if (file == null || !file.exists()) {
            return false;
        }
        Set<PosixFilePermission> mode = EnumSet.noneOf(PosixFilePermission.class);
        if (userRead) mode.add(PosixFilePermission.OWNER_READ);
        if (userWrite) mode.add(PosixFilePermission.OWNER_WRITE);
        if (userExec) mode.add(PosixFilePermission.OWNER_EXECUTE);
        if (groupRead) mode.add(PosixFilePermission.GROUP_READ);
        if (groupWrite) mode.add(PosixFilePermission.GROUP_WRITE);
        if (groupExec) mode.add(PosixFilePermission.GROUP_EXECUTE);
        if (otherRead) mode.add(PosixFilePermission.OTHERS_READ);
        if (otherWrite) mode.add(PosixFilePermission.OTHERS_WRITE);
        if (otherExec) mode.add(PosixFilePermission.OTHERS_EXECUTE);
        try {
            Files.setPosixFilePermissions(file.toPath(), mode);
            return true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return false;
        }
    }
}
