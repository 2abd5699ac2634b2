package app.archive2;

import java.io.File;
import java.nio.charset.Charset;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.util.Zip4jUtil;

/**
 * Checks on the file and charset names given to the zip code.
 */
public abstract class FileValidator {

    public static boolean isValid(String path) {
        return path != null && path.trim().length() > 0;
    }

    public static void checkReadable(String path) throws ZipException {
        File file = new File(path);
        if (!file.exists()) {
            throw new ZipException("file does not exist: " + path);
        }
        if (!file.canRead()) {
            throw new ZipException("no read access for the input file " + path);
        }
    }

    public static boolean isSupportedCharset(String charset) {
        try {
            return charset != null && Charset.isSupported(charset);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** UTF-8 when the entry is flagged so, the zip default code page otherwise. */
    public static String decodeFileName(byte[] name, boolean utf8) {
        return Zip4jUtil.decodeFileName(name, utf8);
    }
}
