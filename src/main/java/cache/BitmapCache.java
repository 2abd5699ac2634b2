/*
 * Declares a key-addressed file cache: callers resolve a key to its file, or store a stream or
 * bitmap under it and get a success flag.
 */
package cache;

import android.graphics.Bitmap;

import ioutils.CacheEntryWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface BitmapCache {
    File fileFor(String key);
    boolean writeStream(String key, InputStream in, CacheEntryWriter.WriteCallback callback) throws IOException;
    boolean writeBitmap(String key, Bitmap bitmap) throws IOException;
}
