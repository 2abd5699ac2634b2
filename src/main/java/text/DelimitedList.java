package text;

import java.util.ArrayList;
import java.util.List;

/**
 * A string of values joined with a separator of any length ("/##/", "||"), read back in order
 * or by index. Empty values between two separators are kept; an empty string holds none.
 */
public class DelimitedList {

    private final List<String> tokens = new ArrayList<String>();
    private int next = 0;

    public DelimitedList(String text, String delimiter) {
        if (text == null || text.length() == 0) {
            return;
        }
        int start = 0;
        int at;
        while ((at = text.indexOf(delimiter, start)) >= 0) {
            tokens.add(text.substring(start, at));
            start = at + delimiter.length();
        }
        tokens.add(text.substring(start));
    }

    public boolean hasMoreTokens() {
        return next < tokens.size();
    }

    public String nextToken() {
        return tokens.get(next++);
    }

    public int size() {
        return tokens.size();
    }

    public int count() {
        return size();
    }

    public int getCount() {
        return size();
    }

    public String get(int index) {
        return tokens.get(index);
    }

    public String getToken(int index) {
        return get(index);
    }
}
