/*
 * Describes one bin entry for display, decoding its stored name and timestamp. A top-level entry's
 * file name has the form ".<digits>-<encoded name>". The first constructor parses that name and
 * wraps the file in a RecycledFileView, which shows the decoded name and reports the timestamp as
 * its modification time. Children are built with the second constructor from their parent item:
 * they inherit its hidden flag and timestamp and extend its hidden path. Equality compares
 * timestamp, decoded name and file.
 */
package recyclebin;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import codec.NameCodec;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.StringUtils;

public class RecycleItem implements Serializable {

    private File file;

    private boolean cached = false;
    private boolean hidden = false;

    private long timestamp;

    private String name;

    private String hiddenPath;

    public String displayName;

    public String originalName;
    public int type = 0;
    public int index = -1;
    public int childCount = -1;
    public boolean marked;

    public transient ApplicationInfo appInfo;

    // stored names look like ".<timestamp>-<encoded name>"
    private static transient Pattern NAME_PATTERN = Pattern.compile("\\.([0-9]+)-(.+)");

    /**
     * type 1 is a plain file and 2 a directory; 0 remains when the path is neither, for example
     * when it is missing. childCount is set only for directories, with 0 when listing fails.
     */
    public RecycleItem(File file, boolean hidden) {
        if (file.isFile()) {
            this.type = 1;
        } else if (file.isDirectory()) {
            this.type = 2;
            String[] childs = file.list();
            if (childs != null)
                childCount = childs.length;
            else
                childCount = 0;
        }
        this.hidden = hidden;
        // Must run before the view is built, because it sets name and timestamp; a name that does
        // not match throws RuntimeException.
        parseName(file.getName());
        this.file = new RecycledFileView(file, name, timestamp);
        // The hidden path is the localized cabinet label joined with the decoded name.
        hiddenPath = ImageViewerApp.getInstance().getString(R.string.hidden_cabinet) + "/" + name;
    }

    /**
     * find() searches the name, so the pattern need not start at the first character. ".123-abc"
     * gives timestamp 123 and a name decoded from "abc". The greedy (.+) keeps any later dashes
     * inside the encoded part.
     */
    private void parseName(String fileName) {
        Matcher m = NAME_PATTERN.matcher(fileName);
        if (false == m.find()) {
            throw new RuntimeException("Invalid file mName.");
        }

        timestamp = Long.parseLong(m.group(1));
        name = NameCodec.getInstance().decode(m.group(2));
    }

    /**
     * Child names only need a leading dot, which is dropped before decoding.
     */
    private void parseHiddenName(String fileName) {
        if (false == fileName.startsWith(".")) {
            throw new RuntimeException("Invalid file mName.");
        }

        name = NameCodec.getInstance().decode(fileName.substring(1));
    }

    public RecycleItem(File file, RecycleItem recycleItem) {
        if (file.isFile()) {
            this.type = 1;
        } else if (file.isDirectory()) {
            this.type = 2;
            String[] childs = file.list();
            if (childs != null)
                childCount = childs.length;
            else
                childCount = 0;
        }

        this.hidden = recycleItem.isHidden();
        this.timestamp = recycleItem.getTimestamp();
        // A view passed in already carries its decoded name, so it is kept as is rather than
        // decoded again.
        if (file instanceof RecycledFileView) {
            this.name = file.getName();
            this.file = file;
        } else {
            parseHiddenName(file.getName());
            this.file = new RecycledFileView(file, name, timestamp);
        }
        // A parent hidden path "Label/docs" with child "a.txt" gives "Label/docs/a.txt".
        hiddenPath = recycleItem.getHiddenPath() + "/" + name;
    }

    public File getFile() {
        return file;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other instanceof RecycleItem == false) {
            return false;
        }

        RecycleItem ri = (RecycleItem) other;
        // An item missing its name or file never equals anything but itself.
        if (ri == null
                || name == null
                || file == null
                || ri.name == null
                || ri.file == null) {
            return false;
        }

        if (timestamp != ri.timestamp) {
            return false;
        }

        if (!name.equals(ri.name)) {
            return false;
        }
        if (!file.equals(ri.file)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the same view as getFile, not the unwrapped stored file.
     */
    public File getOriginalFile() {
        return file;
    }

    /**
     * For a view, this is the stored on-disk name, still encoded; otherwise it is the file's own
     * name, and empty when file is null.
     */
    public String getOriginalName() {
        if (file != null) {
            if (file instanceof RecycledFileView) {
                return ((RecycledFileView) file).getOriginalName();
            } else {
                return file.getName();
            }
        } else {
            return "";
        }
    }

    public String getHiddenPath() {
        return hiddenPath;
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isValidName() {
        return StringUtils.isNotEmpty(name);
    }

}
