// Part of the stand-in for the DiskUsage app embedded in the program (com.diskusage; no registry
// serves it): one file or folder of the usage tree, with its size on disk.
package model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DiskNode {
    public final String name;
    public final String path;
    public final long size;
    public final List<DiskNode> children;

    public DiskNode(String name, String path, long size, List<DiskNode> children) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.children = children;
    }

    /** Reads the tree under file, adding up the sizes of what each folder holds. */
    public static DiskNode scan(File file) {
        File[] files = file.isDirectory() ? file.listFiles() : null;
        if (files == null) {
            return new DiskNode(file.getName(), file.getPath(), file.length(), new ArrayList<>());
        }
        List<DiskNode> children = new ArrayList<>();
        long size = 0;
        for (File child : files) {
            DiskNode node = scan(child);
            children.add(node);
            size += node.size;
        }
        children.sort((a, b) -> Long.compare(b.size, a.size));
        return new DiskNode(file.getName(), file.getPath(), size, children);
    }

    /** The first node under this one whose name holds the query, ignoring case. */
    public DiskNode find(String query) {
        for (DiskNode child : children) {
            if (child.name.toLowerCase().contains(query.toLowerCase())) {
                return child;
            }
            DiskNode hit = child.find(query);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}
