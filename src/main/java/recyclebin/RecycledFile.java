/*
 * Builds the bin destination path for a file. The path goes under
 * recycleRootPath/.RecycleBin/.file or .directory, in an entry named from the name, depth, time
 * and total size. That entry is followed by the file's path relative to the root, with each
 * segment dot-prefixed. A child can instead be placed directly inside a parent target under a
 * dot-prefixed name.
 */
package recyclebin;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

public class RecycledFile extends AbstractRecycleTarget {
    /**
     * -1 means the current time is used; any other value becomes the timestamp in every built
     * path.
     */
    private static long fixedTime = -1;


    public RecycledFile(File file, String recycleRootPath) {
        super(file);

        String name = file.getName();
        long totalSize;
        if (!file.isDirectory()) {
            totalSize = file.length();
        } else {
            totalSize = computeSize(file);
        }
        buildRecyclePath(recycleRootPath, name, totalSize);
    }


    public RecycledFile(File file, RecycleTarget dir) {
        super(file, dir, "." + file.getName());
    }

    public RecycledFile(File file, String recycleRootPath, String name) {
        super(file);

        long totalSize = computeSize(file);
        buildRecyclePath(recycleRootPath, name, totalSize);
    }

    /**
     * Breadth-first walk with a queue that sums the lengths of plain files; a directory that
     * cannot be listed adds nothing.
     */
    private long computeSize(File file) {
        long totalSize = 0;
        if (!file.isDirectory()) {
            return file.length();
        }

        LinkedList<File> q = new LinkedList<File>();
        q.add(file);
        File[] fileList;
        while (q.size() > 0) {
            fileList = q.removeFirst().listFiles();
            if (fileList == null) {
                continue;
            }
            for (File tmpFile : fileList) {
                if (!tmpFile.isDirectory()) {
                    totalSize += tmpFile.length();
                } else {
                    q.add(tmpFile);
                }
            }
        }
        return totalSize;
    }

    private long getTimestamp() {
        return fixedTime == -1 ? new Date().getTime() : fixedTime;
    }

    /**
     * Requires sourceFile's path to start with recycleRootPath. Example: root "/sd", source
     * "/sd/a/b.txt", name "b.txt", size 10 and time T. The relative path is "/a/b.txt", which
     * splits into "", "a", "b.txt", giving level 2. The target is then
     * "/sd/.RecycleBin/.file/.b.txt-2-T-10/.a/.b.txt".
     */
    public void buildRecyclePath(String recycleRootPath, String name, long totalSize) {
        String relativePath = sourceFile.getPath().substring(recycleRootPath.length());

        int level = relativePath.split("/").length - 1;
        // entry name: .<name>-<level>-<timestamp>-<size>, followed by the hidden relative path
        targetPath = recycleRootPath
                + (sourceFile.isDirectory() ?
                "/.RecycleBin/.directory" : "/.RecycleBin/.file")
                + "/." + name + "-" + level + "-"
                + getTimestamp() + "-" + totalSize;
        targetPath += relativePath.replace("/", "/.");
    }
}
