/*
 * Both fields name the same folder under external storage; only transportDir can be reassigned.
 */
package transfer;

import android.os.Environment;

public abstract class TransportPaths {

    public static final String transportDirPath = Environment.getExternalStorageDirectory() + "/Zipper_TransPort";
    public static String transportDir = Environment.getExternalStorageDirectory() + "/Zipper_TransPort";
}
