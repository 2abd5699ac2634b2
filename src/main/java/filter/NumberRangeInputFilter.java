package filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a number field take only edits that leave a whole number from min to max (both included).
 */
public class NumberRangeInputFilter implements InputFilter {
    private final int min;
    private final int max;

    public NumberRangeInputFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: rejected below
        }
        return "";
    }
}
