package compareoptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Which files the folder compare takes, once the filter is in use: a size range in bytes, a
 * modification-time range in milliseconds (a bound of -1 is open) and name patterns, where '*'
 * stands for any run of characters and case is ignored. Folders pass the size filter.
 */
public class FilterParams {

    private long sizeFrom = -1L;
    private long sizeTo = -1L;
    private long timeFrom = -1L;
    private long timeTo = -1L;
    private ArrayList<String> names;
    private boolean useFilter;

    public void setSizeRange(long from, long to) {
        this.sizeFrom = from;
        this.sizeTo = to;
    }

    public void setTimeRange(long from, long to) {
        this.timeFrom = from;
        this.timeTo = to;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }

    public void setUseFilter(boolean useFilter) {
        this.useFilter = useFilter;
    }

    public boolean isUseFilter() {
        return useFilter;
    }

    public boolean accept(File file) {
        if (!useFilter) {
            return true;
        }
        if (file.isFile()) {
            long size = file.length();
            if ((sizeFrom >= 0 && size < sizeFrom) || (sizeTo >= 0 && size > sizeTo)) {
                return false;
            }
        }
        long time = file.lastModified();
        if ((timeFrom >= 0 && time < timeFrom) || (timeTo >= 0 && time > timeTo)) {
            return false;
        }
        if (names != null && !names.isEmpty()) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            for (String pattern : names) {
                if (matches(name, pattern.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean matches(String name, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0 || pattern.startsWith("*")) {
                regex.append(".*");
            }
            regex.append(java.util.regex.Pattern.quote(part));
        }
        return name.matches(regex.toString());
    }
}
