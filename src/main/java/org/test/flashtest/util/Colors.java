package org.test.flashtest.util;

/**
 * Colours shared by the text helpers; linkColor is the colour of links in plain text views.
 */
public abstract class Colors {
    public static int linkColor = 0xFF1E88E5;
}
