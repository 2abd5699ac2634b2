package org.test.flashtest.util;

import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;

/**
 * Key listeners for input fields that take only some characters.
 */
public class KeyListenerUtil {

    /**
     * Accepts the digits 0-9 only, as a line number field needs.
     */
    public static KeyListener getNumberKeyListener() {
        return DigitsKeyListener.getInstance("0123456789");
    }
}
