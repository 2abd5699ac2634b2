/*
 * Lists recycle-bin entries for a file by reading the ".RecycleBin/.directory" and
 * ".RecycleBin/.file" index folders under its resolved path and wrapping each child as a
 * TrashEntry. listItems returns folder entries before file entries. A child whose TrashEntry
 * cannot be built is skipped.
 */
package app.storage2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import recyclebin.TrashEntry;

public class RecycleBinScanner {

    private RecycleBinManager owner;

    private recyclebin.RecycleBinManager settings;

    public RecycleBinScanner(RecycleBinManager context, recyclebin.RecycleBinManager settings) {
        this.owner = context;
        this.settings = settings;
    }

    public TrashEntry createItem(File trash, boolean isDirectory) {
        try {
            // A RuntimeException from the TrashEntry constructor becomes null, and listEntries
            // drops that null.
            return new TrashEntry(trash, isDirectory);
        } catch (RuntimeException e) {
            return null;
        }
    }

    List listFolders(File associatedFile) {
        File index = new File(owner.getRootPath(associatedFile) + "/.RecycleBin/.directory");

        return listEntries(index, true);
    }

    List listFiles(File associatedFile) {
        File index = new File(owner.getRootPath(associatedFile) + "/.RecycleBin/.file");

        return listEntries(index, false);
    }

    public List listItems(File file, TrashEntry config) {
        List<TrashEntry> items = new ArrayList<TrashEntry>();
        // Folders are added before files, and both are read from the same resolved root.
        items.addAll(listFolders(file));
        items.addAll(listFiles(file));

        return items;
    }


    List listEntries(File folder, boolean isDirectory) {
        List<TrashEntry> entries = new ArrayList<>();
        // A missing or unreadable index folder makes listFiles return null, which yields an empty
        // list.
        File[] children = (folder != null) ? folder.listFiles() : null;
        if (children != null && children.length != 0) {
            for (File entry : children) {
                TrashEntry item = createItem(entry, isDirectory);
                if (item != null) {
                    entries.add(item);
                }
            }
        }
        return entries;
    }
}
