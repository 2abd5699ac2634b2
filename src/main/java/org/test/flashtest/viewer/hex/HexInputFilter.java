/*
 * Input filter that drops every character outside 0-9, a-f and A-F from newly typed or pasted text
 * and keeps the rest in order. It also scans the text before and after the edited range and
 * reports each non-hex character there, and each rejected input character, through onRejectedChar,
 * between calls to onFilterStart and onFilterEnd. These three hooks are empty here.
 */
package org.test.flashtest.viewer.hex;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

class HexInputFilter implements InputFilter {

    private boolean allowAll = false;

    public HexInputFilter() {
    }

    public boolean isHexChar(char c) {
        if ('0' <= c && c <= '9')
            return true;
        if ('a' <= c && c <= 'f')
            return true;
        if ('A' <= c && c <= 'F')
            return true;

        if ("".indexOf(c) != -1)
            return true;

        return false;
    }

    public void onRejectedChar(char c) {}

    public void onFilterStart() {}

    public void onFilterEnd() {}

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Stays null while every input character is accepted. Under the InputFilter contract,
        // returning null keeps the source text unchanged.
        SpannableStringBuilder result = null;

        int keep = 0;

        onFilterStart();

        for (int i=0; i<dstart; i++) {
            char c = dest.charAt(i);
            if (!isHexChar(c)) {
                onRejectedChar(c);
            }
        }

        for (int i=start; i<end; i++) {
            char c = source.charAt(i);
            if (isHexChar(c)) {
                keep++;
            } else {
                if (allowAll) {
                    keep++;
                } else {
                    if (result == null) {
                        result = new SpannableStringBuilder(source, start, end);
                        // The first rejected character creates the copy and sets keep to its
                        // offset. Each later hex character advances keep, and each rejected one is
                        // deleted at keep. For "1g2", '1' makes keep 1, 'g' is deleted at offset 1
                        // leaving "12", '2' makes keep 2, and "12" is returned.
                        keep = i-start;
                    }
                    result.delete(keep, keep+1);
                }
                onRejectedChar(c);
            }
        }

        for (int i=dend; i<dest.length(); i++) {
            char c = dest.charAt(i);
            if (!isHexChar(c)) {
                onRejectedChar(c);
            }
        }

        onFilterEnd();

        return result;
    }
}
