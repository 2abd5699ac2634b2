// Part of the stand-in for the DiskUsage app embedded in the program (com.diskusage; no registry
// serves it), its mount point under the shrunk name: a storage volume, its label and root.
package com.diskusage;

import android.content.Context;
import android.os.Environment;

public class f_2 {
    public final String b;
    public final String c;
    public final boolean e_3;

    public f_2(String title, String root) {
        this.b = title;
        this.c = root;
        this.e_3 = false;
    }

    /**
     * The internal data volume, when it can be browsed on its own; the app's data folder can't be
     * read from outside, so there is none, and the app storage entry stands for it.
     */
    public static f_2 e(Context context) {
        return null;
    }

    /** The primary shared storage. */
    public static f_2 c(Context context) {
        java.io.File root = Environment.getExternalStorageDirectory();
        return new f_2(root.getName(), root.getAbsolutePath());
    }
}
