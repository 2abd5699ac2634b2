/*
 * Represents a bin item whose target is an absolute path, and can list a folder's children as
 * entries of their own. Each child's target is the parent's resolved path plus the child's name
 * with one leading dot removed, so a stored ".a.jpg" maps to "a.jpg" under the parent's target.
 */
package recyclebin;

import java.io.File;
import java.util.ArrayList;

public class RecycleBinEntry extends AbstractRecycleTarget {

    protected File file;

    public RecycleBinEntry(File file, File path) {
        super(file);
        this.targetPath = path.getAbsolutePath();
    }

    /**
     * Takes the source and target path from the TrashEntry; the file field holds a new File for
     * its target file's absolute path.
     */
    public RecycleBinEntry(TrashEntry entry) {
        super(entry.getSourceFile());
        this.targetPath = entry.getTargetPath();
        file = new File(entry.getTargetFile().getAbsolutePath());

    }

    @Override
    public String getName() {
        return targetPath;
    }

    public boolean isFolder() {
        if (sourceFile.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    public RecycleBinEntry[] listChildren() {
        ArrayList<RecycleBinEntry> res = new ArrayList<>();
        if (sourceFile.isDirectory()) {
            File[] children = sourceFile.listFiles();
            if (null != children && children.length > 0) {
                for (File child : children) {
                    // children in the bin are stored with a leading dot
                    String name = child.getName();
                    if (name.startsWith(".")) {
                        name = name.substring(1);
                    }

                    File childPath = new File(getResolvedFile(), name);
                    res.add(new RecycleBinEntry(child, childPath));
                }
            }
        }

        // Returns null, not an empty array, when the folder is empty, unreadable or not a
        // directory.
        return res.size() > 0 ? res.toArray(new RecycleBinEntry[res.size()]) : null;
    }
}
