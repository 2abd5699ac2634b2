/*
 * A URL span drawn in Colors.linkColor without the default underline; its constructor passes a
 * null URL.
 */
package org.test.flashtest.util;

import android.text.TextPaint;
import android.text.style.URLSpan;

class NoUnderlineUrlSpan extends URLSpan {

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(Colors.linkColor);
        textPaint.setUnderlineText(false);
    }

    protected NoUnderlineUrlSpan() {
        super((String) null);
    }

}
