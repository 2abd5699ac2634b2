package compare;

import java.io.File;

import compare.folder.FileEntry;

/**
 * One side of a row in the folder compare list: a file or folder of that side, the ".." row, or
 * a blank where the other side has an entry this side lacks. Rows opened below a folder are its
 * children: they carry the folder's row id as parent id and lie one level deeper.
 */
public class CompareNode {

    /** What comparing the node with its same-named partner found. */
    public static class State {
        private boolean unique = true;
        private boolean same = false;
        private boolean compared = false;

        public boolean isUnique() {
            return unique;
        }

        public void setUnique(boolean unique) {
            this.unique = unique;
        }

        public boolean isSame() {
            return same;
        }

        public void setSame(boolean same) {
            this.same = same;
        }

        public boolean isCompared() {
            return compared;
        }

        public void setCompared(boolean compared) {
            this.compared = compared;
        }
    }

    private final FileEntry entry;
    private final String name;
    private final String path;
    private final boolean empty;
    private final boolean child;
    private final int parentId;
    private final int depth;
    private final State state = new State();
    private int id = 0;
    private int childCount = 0;
    private boolean expanded = false;

    public CompareNode(FileEntry entry, boolean child, int parentId, int depth) {
        this.entry = entry;
        this.name = entry.getFile().getName();
        this.path = entry.getFile().getAbsolutePath();
        this.empty = false;
        this.child = child;
        this.parentId = parentId;
        this.depth = depth;
    }

    /** A row standing for a folder by name only, such as "..". */
    public CompareNode(String name, String path) {
        this.entry = new FileEntry();
        this.entry.setFile(new File(path), path);
        this.name = name;
        this.path = path;
        this.empty = false;
        this.child = false;
        this.parentId = -1;
        this.depth = 0;
    }

    private CompareNode() {
        this.entry = new FileEntry();
        this.name = "";
        this.path = "";
        this.empty = true;
        this.child = false;
        this.parentId = -1;
        this.depth = 0;
    }

    /** The blank opposite an entry that only the other side has. */
    public static CompareNode createEmpty() {
        return new CompareNode();
    }

    public FileEntry getEntry() {
        return entry;
    }

    public File getFile() {
        return entry.getFile();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public State getState() {
        return state;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isMissing() {
        return empty;
    }

    public boolean isChild() {
        return child;
    }

    public int getParentId() {
        return parentId;
    }

    public int getDepth() {
        return depth;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isCompared() {
        return state.isCompared();
    }

    public boolean isEqual() {
        return state.isSame();
    }

    /**
     * Not compared, and it can't be: the file can't be read.
     */
    public boolean isUndetermined() {
        return !empty && !state.isCompared() && entry.getFile() != null && !entry.getFile().canRead();
    }
}
