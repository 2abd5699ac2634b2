/*
 * Gives random-access reads and writes to a file, falling back to a file descriptor from the
 * content resolver when the file cannot be opened directly but lies on the external SD card on
 * Lollipop or later. In direct mode every call goes to a RandomAccessFile. In fallback mode a
 * FileChannel over the descriptor is used, and the offset lives in the position field, which seek
 * sets and each read or write applies before the operation and updates after it. The fallback
 * channel is rebuilt on the same descriptor whenever the caller switches between reading and
 * writing.
 */
package app.io;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.test.flashtest.util.AppLog;

import app.file.DocumentFileUtils;
import app.file.ExternalStorage;

public class SeekableFile {
    private RandomAccessFile randomAccessFile;
    /**
     * True while channel comes from a FileInputStream and false after write has swapped it for a
     * FileOutputStream; read and write check it to decide whether to reopen.
     */
    private boolean usingDescriptor;
    private ParcelFileDescriptor descriptor;
    private FileChannel channel;
    /**
     * Offset used only in fallback mode, starting at 0; direct mode relies on the
     * RandomAccessFile's own pointer instead.
     */
    private long position;

    @SuppressLint("NewApi")
    public SeekableFile(Context context, File file) throws FileNotFoundException {
        try {
            // Mode "rw" creates the file if it is missing; a FileNotFoundException here sends
            // construction down the fallback path.
            randomAccessFile = new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            randomAccessFile = null;
            //external storage인경우라면
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && ExternalStorage.isInExternalSd(context, file.getParentFile().getAbsolutePath())) {
                DocumentFile f = DocumentFileUtils.getDocumentFile(context, file, false, false, DocumentFileUtils.FileOperation.CREATE_FILE);
                ContentResolver cr = context.getContentResolver();
                // Opened in "rw" mode so the same descriptor can back the input channel made here
                // and the output channel that write makes later.
                descriptor = cr.openFileDescriptor(f.getUri(), "rw");
                FileInputStream fin = new FileInputStream(descriptor.getFileDescriptor());
                channel = fin.getChannel();
                usingDescriptor = true;
            }
            // Rethrows the original exception when the fallback did not apply, so a constructed
            // object always has either randomAccessFile or channel set.
            if (channel == null) {
                throw e;
            }
        }
    }

    /**
     * Closes whichever backing was opened and logs errors instead of throwing them; in fallback
     * mode the channel is still closed even if closing the descriptor fails.
     */
    public void close() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        } else {
            try {
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            try {
                if (channel != null) {
                    channel.close();
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * In fallback mode this returns the stored field, which seek sets without touching the
     * channel.
     */
    public long getPosition() throws IOException {
        if (randomAccessFile != null) {
            return randomAccessFile.getFilePointer();
        } else {
            return position;
        }
    }

    public long getSize() throws IOException {
        if (randomAccessFile != null) {
            return randomAccessFile.length();
        }
        // Fallback mode takes the size from the channel over the descriptor, independent of the
        // current position.
        return channel.size();
    }

    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (randomAccessFile != null) {
            return randomAccessFile.read(buffer, byteOffset, byteCount);
        }
        // If the last fallback operation was a write, the output channel is closed and an input
        // channel is made on the same descriptor; a failure here is only logged, and the read
        // below then runs on whatever channel remains.
        if (!usingDescriptor) {
            try {
                channel.close();
                FileInputStream fin = new FileInputStream(descriptor.getFileDescriptor());
                channel = fin.getChannel();
                usingDescriptor = true;
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
        try {
            // The channel position is set from the field every time because the channel may have
            // just been recreated; for example, after seek(100) and a 10-byte read, position
            // becomes 110. At end of file read returns -1 and position stays where it was.
            channel.position(position);
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, byteOffset, byteCount);
            int result = channel.read(byteBuffer);
            position = channel.position();
            return result;
        } catch (IOException e) {
            AppLog.logThrowable(e);
            throw e;
        }

    }

    /**
     * In fallback mode only the field changes, and the channel moves on the next read or write.
     */
    public void seek(long position) throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.seek(position);
        } else {
            this.position = position;
        }
    }

    /**
     * Direct mode reports byteCount because RandomAccessFile.write either writes every byte or
     * throws, while fallback mode returns the count the channel reports.
     */
    public int write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (randomAccessFile != null) {
            randomAccessFile.write(buffer, byteOffset, byteCount);
            return byteCount;
        }
        // Mirror of the check in read: an input channel is swapped for an output channel on the
        // same descriptor before writing.
        if (usingDescriptor) {
            try {
                channel.close();
                FileOutputStream fout = new FileOutputStream(descriptor.getFileDescriptor());
                channel = fout.getChannel();
                usingDescriptor = false;
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
        try {
            channel.position(position);
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, byteOffset, byteCount);
            int result = channel.write(byteBuffer);
            position = channel.position();
            return result;
        } catch (IOException e) {
            AppLog.logThrowable(e);
            throw e;
        }
    }

    /**
     * Wraps the byte in a one-element array so each call goes through write, with its channel
     * switching and position handling.
     */
    public final void writeByte(byte data) throws IOException {
        byte[] buf = new byte[1];
        buf[0] = data;
        write(buf, 0, 1);
    }
}
