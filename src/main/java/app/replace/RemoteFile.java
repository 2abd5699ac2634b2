package app.replace;

import java.util.Date;

/**
 * One entry of a folder listed on the FTP server, with the state the remote browser keeps for its
 * row: selection, filter match, and the texts and type filled in when the row is first shown.
 */
public class RemoteFile {
    private final String name;
    private final boolean directory;
    private final long size;
    private final Date date;
    private final String parentPath;

    /** Marked in multi-select. */
    public boolean selected;
    /** Matches the name filter. */
    public boolean matched;
    /** 1 file, 2 folder (set by the browser's sort). */
    public int type;
    /** FileUtils2 type of the name's extension. */
    public int fileType;
    public String extension = "";
    public String displayName;
    public String dateText;
    public String sizeText;
    public int childCount;
    public boolean detailsLoaded;

    public RemoteFile(String name, boolean directory, long size, Date date, String parentPath) {
        this.name = name;
        this.directory = directory;
        this.size = size;
        this.date = date;
        this.parentPath = parentPath;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return !directory;
    }

    public long getSize() {
        return size;
    }

    public Date getDate() {
        return date;
    }

    /** The remote folder this entry was listed in. */
    public String getParentPath() {
        return parentPath;
    }

    /** Entries of a folder listed with its contents. Listings here are one level deep, so null. */
    public RemoteFile[] getChildren() {
        return null;
    }
}
