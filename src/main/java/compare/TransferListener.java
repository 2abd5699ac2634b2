package compare;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import compareoptions.FilterOptions;
import compareoptions.FilterParams;

/**
 * Drops from both listings of a folder compare the entries its options leave out: hidden files
 * unless they are shown, and files the filter refuses.
 */
public class TransferListener {

    private final ArrayList leftItems;
    private final ArrayList rightItems;
    private final FilterOptions options;
    private final FilterParams filter;

    public TransferListener(ArrayList leftItems, ArrayList rightItems, FilterOptions options, FilterParams filter) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        this.options = options;
        this.filter = filter;
    }

    public void compute() {
        removeRefused(leftItems);
        removeRefused(rightItems);
    }

    private void removeRefused(ArrayList items) {
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            CompareNode node = (CompareNode) it.next();
            if (!accept(node.getFile())) {
                it.remove();
            }
        }
    }

    private boolean accept(File file) {
        if (file == null) {
            return true;
        }
        if (options != null && !options.isHidden() && file.getName().startsWith(".")) {
            return false;
        }
        return filter == null || filter.accept(file);
    }
}
