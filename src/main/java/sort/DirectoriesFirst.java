package sort;

import java.io.File;

/**
 * Puts folders before files and leaves the rest to the next rule.
 */
public class DirectoriesFirst implements SortRule {

    @Override
    public int compare(Object o1, Object o2) {
        return Boolean.compare(((File) o2).isDirectory(), ((File) o1).isDirectory());
    }
}
