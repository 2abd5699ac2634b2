/*
 * Holds one folder's sort settings, mirroring one row of the table FileSortDao manages: id is the
 * row key, folder the unique path, and the rest are stored as INTEGER columns.
 */
package app.filesort;

public class FolderSortInfo {
    public int id;
    public String folder;
    public int sortType;
    public boolean ascending;
    public boolean separate;
    public boolean folderSortUp;
    public boolean naturalSort;

    public boolean useFolderSort = false;
    public boolean folderNameAscend = false;
    public boolean folderNatural = false;

    public FolderSortInfo() {
        super();
    }

    public FolderSortInfo(int id, String folder) {
        super();
        this.id = id;
        this.folder = folder;
    }

}
