package sort;

import java.io.File;

/**
 * Puts files before folders and leaves the rest to the next rule.
 */
public class PlainSort implements SortRule {

    @Override
    public int compare(Object o1, Object o2) {
        return Boolean.compare(((File) o1).isDirectory(), ((File) o2).isDirectory());
    }
}
