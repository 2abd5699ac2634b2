package org.test.flashtest.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Tells the media store that a file moved: the old path is dropped from it and the new one
 * scanned, so galleries and players show the renamed file.
 */
public class FileStateChangeNotifier {

    public static final FileStateChangeNotifier instance = new FileStateChangeNotifier();

    public void notifyRenamed(Context context, File oldFile, File newFile) {
        MediaScannerConnection.scanFile(context,
                new String[]{oldFile.getAbsolutePath(), newFile.getAbsolutePath()}, null, null);
    }
}
