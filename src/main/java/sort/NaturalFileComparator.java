package sort;

import java.io.File;

/**
 * Orders files by name the way people count, ignoring case: "file9" comes before "file10".
 */
public class NaturalFileComparator implements SortRule {
    private final boolean reverse;

    public NaturalFileComparator(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Object o1, Object o2) {
        int result = compareNames(((File) o1).getName(), ((File) o2).getName());
        return reverse ? -result : result;
    }

    private static int compareNames(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i), cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int si = i, sj = j;
                while (i < a.length() && Character.isDigit(a.charAt(i))) i++;
                while (j < b.length() && Character.isDigit(b.charAt(j))) j++;
                String na = a.substring(si, i).replaceFirst("^0+(?=.)", "");
                String nb = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
                int result = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
                if (result != 0) return result;
            } else {
                int result = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
                if (result != 0) return result;
                i++;
                j++;
            }
        }
        return (a.length() - i) - (b.length() - j);
    }
}
