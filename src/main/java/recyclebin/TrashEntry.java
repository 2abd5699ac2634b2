package recyclebin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One item of the recycle bin, read from its entry folder as RecycledFile writes it:
 * {@code <root>/.RecycleBin/.file/.<name>-<level>-<time>-<size>} holds the trashed data under its
 * former path below root, each part dot-prefixed ({@code .a/.b.txt} for {@code <root>/a/b.txt});
 * level is the number of those parts, time when it was trashed, size its bytes.
 */
public class TrashEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File entryDir;
    private final boolean directory;
    private final String name;
    private final int level;
    private final long time;
    private final long size;

    /** Filled by the list: -1 until typed by extension. */
    public int fileType = -1;
    public String fileExtension;
    public String dateText;
    public boolean selected;

    /**
     * @throws IllegalArgumentException when the entry folder's name doesn't have that form
     */
    public TrashEntry(File entryDir, boolean isDirectory) {
        this.entryDir = entryDir;
        this.directory = isDirectory;
        String label = entryDir.getName();
        if (!label.startsWith(".")) {
            throw new IllegalArgumentException("not a recycle bin entry: " + label);
        }
        label = label.substring(1);
        try {
            int sizeAt = label.lastIndexOf('-');
            int timeAt = label.lastIndexOf('-', sizeAt - 1);
            int levelAt = label.lastIndexOf('-', timeAt - 1);
            this.size = Long.parseLong(label.substring(sizeAt + 1));
            this.time = Long.parseLong(label.substring(timeAt + 1, sizeAt));
            this.level = Integer.parseInt(label.substring(levelAt + 1, timeAt));
            this.name = label.substring(0, levelAt);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not a recycle bin entry: " + label, e);
        }
        if (name.length() == 0 || level < 1) {
            throw new IllegalArgumentException("not a recycle bin entry: " + label);
        }
    }

    /** The storage root the item was trashed from: three levels above the entry folder. */
    private File getRoot() {
        return entryDir.getParentFile().getParentFile().getParentFile();
    }

    /** The trashed data, level parts below the entry folder; null when the entry is empty. */
    public File getSourceFile() {
        File current = entryDir;
        for (int i = 0; i < level; i++) {
            File[] children = current.listFiles();
            if (children == null || children.length == 0) {
                return null;
            }
            current = children[0];
        }
        return current;
    }

    /** Where the item goes back to: root plus its former path, without the dots. */
    public String getTargetPath() {
        StringBuilder path = new StringBuilder(getRoot().getAbsolutePath());
        File current = entryDir;
        for (int i = 0; i < level; i++) {
            File[] children = current.listFiles();
            if (children == null || children.length == 0) {
                path.append(File.separator).append(name);
                break;
            }
            current = children[0];
            String part = current.getName();
            path.append(File.separator).append(part.startsWith(".") ? part.substring(1) : part);
        }
        return path.toString();
    }

    public File getTargetFile() {
        return new File(getTargetPath());
    }

    /**
     * The trashed data under its former name; the path is the one in the bin (one that doesn't
     * exist once the data is gone).
     */
    public File getFile() {
        File source = getSourceFile();
        return new NamedFile(source != null ? source : new File(entryDir, "." + name), name, directory);
    }

    public File getDestination() {
        return getSourceFile();
    }

    /** The entry folder, removed once the item is restored or deleted. */
    public File getTrashFile() {
        return entryDir;
    }

    public String getName() {
        return name;
    }

    /** The folder the item was trashed from. */
    public String getPath() {
        return getTargetFile().getParent();
    }

    public long getSize() {
        return size;
    }

    public long getModifiedTime() {
        return time;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFolder() {
        return directory;
    }

    /**
     * Moves the data back to its former path; with ReqConfirm an existing file there throws
     * MoveFileException instead.
     */
    public boolean restore(RecycleTarget.ConflictPolicy policy, AtomicBoolean stopped) throws IOException {
        if (getSourceFile() == null) {
            return false;
        }
        return new RecycleBinEntry(this).moveTo(policy, stopped);
    }
}
