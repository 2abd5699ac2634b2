/*
 * Stores and retrieves arrays with Java serialization in files under the app's cache directory,
 * one file per name. Writing replaces the file's contents. Each read is one-shot, because the
 * finally block deletes the file after any read attempt, whether it returned an array or threw. A
 * missing file reads as null, so a second read after one write returns null. Close failures are
 * logged rather than thrown, and the object stream is closed before the file stream it wraps.
 */
package org.test.flashtest.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public abstract class CacheUtil {

    /**
     * Throws ClassCastException when the stored object is not a String[], for example an Object[]
     * saved by writeObjectArray; the file is still deleted.
     */
    public static String[] readStringArray(Context ctx, String fname) throws IOException,
            ClassNotFoundException {
        File ofile = new File(ctx.getCacheDir(), fname);
        InputStream in = null;
        ObjectInputStream ois = null;
        try {
            if (ofile.exists()) {
                in = new FileInputStream(ofile);
                ois = new ObjectInputStream(in);
                return (String[]) ois.readObject();
            } else {
                return null;
            }
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            // Runs even when opening or deserializing failed, so a corrupt file is discarded
            // instead of failing again on every later read.
            if (ofile.exists()) {
                ofile.delete();
            }
        }
    }

    /**
     * Creates or overwrites the file; exceptions from opening or writing propagate after both
     * streams have been closed.
     */
    public static void writeStringArray(Context ctx, String fname, String[] array)
            throws IOException {
        ObjectOutputStream oos = null;
        OutputStream out = null;
        try {
            File ofile = new File(ctx.getCacheDir(), fname);
            out = new FileOutputStream(ofile);
            oos = new ObjectOutputStream(out);
            oos.writeObject(array);
            oos.flush();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /**
     * A String[] saved by writeStringArray also passes the cast here, since every String[] is an
     * Object[].
     */
    public static Object[] readObjectArray(Context ctx, String fname) throws IOException,
            ClassNotFoundException {
        File ofile = new File(ctx.getCacheDir(), fname);
        InputStream in = null;
        ObjectInputStream ois = null;
        try {
            if (ofile.exists()) {
                in = new FileInputStream(ofile);
                ois = new ObjectInputStream(in);
                return (Object[]) ois.readObject();
            } else {
                return null;
            }
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            if (ofile.exists()) {
                ofile.delete();
            }
        }
    }

    /**
     * Every element must be Serializable, otherwise writeObject throws NotSerializableException,
     * which propagates to the caller.
     */
    public static void writeObjectArray(Context ctx, String fname, Object[] array)
            throws IOException {
        ObjectOutputStream oos = null;
        OutputStream out = null;
        try {
            File ofile = new File(ctx.getCacheDir(), fname);
            out = new FileOutputStream(ofile);
            oos = new ObjectOutputStream(out);
            oos.writeObject(array);
            oos.flush();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }
}
