package permission;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.test.flashtest.util.AppLog;

/**
 * Reads a file's mode as the ten-letter string "ls -l" shows ("drwxr-x---"), and holds whether
 * the browser may change system folders, which needs a root shell.
 */
public abstract class PermissionReader {

    private static volatile boolean modifyEnabled = false;

    /**
     * The type letter (d directory, l link, - file) and the nine rwx letters; ok[0] tells whether
     * the mode could be read, e.g. for a missing file it can't.
     */
    public static String readPermissionString(File file, boolean[] ok) {
        ok[0] = false;
        try {
            Path path = file.toPath();
            char type = Files.isSymbolicLink(path) ? 'l' : (Files.isDirectory(path) ? 'd' : '-');
            Set<PosixFilePermission> mode = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
            StringBuilder sb = new StringBuilder().append(type);
            sb.append(mode.contains(PosixFilePermission.OWNER_READ) ? 'r' : '-');
            sb.append(mode.contains(PosixFilePermission.OWNER_WRITE) ? 'w' : '-');
            sb.append(mode.contains(PosixFilePermission.OWNER_EXECUTE) ? 'x' : '-');
            sb.append(mode.contains(PosixFilePermission.GROUP_READ) ? 'r' : '-');
            sb.append(mode.contains(PosixFilePermission.GROUP_WRITE) ? 'w' : '-');
            sb.append(mode.contains(PosixFilePermission.GROUP_EXECUTE) ? 'x' : '-');
            sb.append(mode.contains(PosixFilePermission.OTHERS_READ) ? 'r' : '-');
            sb.append(mode.contains(PosixFilePermission.OTHERS_WRITE) ? 'w' : '-');
            sb.append(mode.contains(PosixFilePermission.OTHERS_EXECUTE) ? 'x' : '-');
            ok[0] = true;
            return sb.toString();
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return "";
        }
    }

    public static String readPermission(File file, boolean[] ok) {
        return readPermissionString(file, ok);
    }

    public static String readPermissions(File file, boolean[] ok) {
        return readPermissionString(file, ok);
    }

    /**
     * True when an su binary is on the search path, so system folders can be changed as root.
     */
    public static boolean isAvailable() {
        String path = System.getenv("PATH");
        String dirs = (path == null ? "" : path) + ":/system/bin:/system/xbin:/sbin:/su/bin";
        for (String dir : dirs.split(":")) {
            if (dir.length() > 0 && new File(dir, "su").isFile()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isModifyEnabled() {
        return modifyEnabled;
    }

    public static void setModifyEnabled(boolean enabled) {
        modifyEnabled = enabled;
    }
}
