/*
 * Writes text to a file, using a buffered FileWriter when the file opens normally and otherwise an
 * output stream from DocumentFileUtils for a path on the external SD card on Lollipop or later.
 * After construction only one of the two targets is set, and write and close act on whichever one
 * that is.
 */
package app.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.test.flashtest.util.AppLog;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

public class TextFileWriter {

    /**
     * 일반적인 input/output stream writer
     */
    private BufferedWriter writer;


    /**
     * externela storage용 output stream
     */
    private OutputStream stream;


    @SuppressLint("NewApi")
    public TextFileWriter(Context mContext, File f) throws IOException {
        try {
            // FileWriter and the getBytes call in write both use the platform default charset, so
            // both paths encode text the same way.
            writer = new BufferedWriter(new FileWriter(f));
        } catch (FileNotFoundException e) {
            AppLog.logThrowable(e);
            //external storage인경우라면
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && ExternalStorage.isInExternalSd(mContext, f.getParentFile().getAbsolutePath())) {
                stream = DocumentFileUtils.openOutputStream(mContext, f);
            }
            // Rethrows the original exception when the fallback did not apply or returned no
            // stream.
            if (stream == null) {
                throw e;
            }
        }
    }

    /**
     * Buffered text reaches the file only when the buffer fills or close runs, since no flush
     * method is exposed.
     */
    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
    }

    @SuppressLint("NewApi")
    public void write(String str) throws IOException {
        if (writer != null) {
            writer.write(str);
        }

        if (stream != null) {
            byte[] data = str.getBytes();
            stream.write(data);
        }
    }
}
