package app.storage2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import recyclebin.RecycleItem;

/**
 * Names entries of the recycle bin and lists the entries inside a hidden-zone folder.
 */
public class TrashNameResolver {

    private final RecycleBinManager owner;

    public TrashNameResolver(RecycleBinManager owner) {
        this.owner = owner;
    }

    /**
     * The name a recycle-bin entry of file carries, or null when the file has none of its own
     * (a storage root), so that the entry is named from the path alone.
     */
    public String resolveName(File file, String recycleRootPath) {
        String name = file.getName();
        return name.length() > 0 ? name : null;
    }

    /**
     * The entries inside a hidden-zone folder, each under its parent's hidden path; empty when the
     * folder can't be listed. An entry whose name doesn't parse is skipped.
     */
    public List<RecycleItem> listChildren(File folder, RecycleItem parent) {
        List<RecycleItem> items = new ArrayList<RecycleItem>();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                try {
                    items.add(new RecycleItem(child, parent));
                } catch (RuntimeException e) {
                    // not an entry of the hidden zone
                }
            }
        }
        return items;
    }
}
