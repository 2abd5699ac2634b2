package org.test.flashtest.util;

import android.content.Context;

/**
 * The file-type icon set under the name most lists use; the icons and their rules are IconSet's.
 */
public class FileIcons extends IconSet {

    public static FileIcons create(Context context) {
        FileIcons icons = new FileIcons();
        icons.loadIcons(context);
        return icons;
    }
}
