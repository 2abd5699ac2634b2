package note;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.dalvero.media.ExifInterfaceEx;
import org.json.JSONObject;
import org.test.flashtest.util.AppLog;

public abstract class ExifNoteStore {

    private static void closeInput(InputStream is) {
        if (is == null)
            return;
        try {
            is.close();
        } catch (IOException e) {
        }
    }

    private static void closeOutput(OutputStream os) {
        if (os == null)
            return;
        try {
            os.close();
        } catch (IOException e) {
        }
    }

    private static int copyStream(InputStream in, OutputStream out) throws IOException {
        int total = 0;
        byte[] buffer = new byte[4096];
        int c;
        while ((c = in.read(buffer)) != -1) {
            total += c;
            out.write(buffer, 0, c);
        }
        return total;
    }

    /**
     * copy from source to dest, optionally restoring the given modified date on dest.
     */
    private static void copyFileKeepDate(File src, File dest, boolean keepDate, long sourceFileModified) throws IOException {
        if (!src.exists()) {
            throw new FileNotFoundException("File " + src + " does not exist");
        }
        if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
            dest.getParentFile().mkdirs();
        }
        if (dest.exists()) {
            if (!dest.canWrite()) {
                throw new IOException("Unable to open file " + dest + " for writing.");
            }
        }
        if (src.getCanonicalPath().equalsIgnoreCase(dest.getCanonicalPath())) {
            throw new IOException("Unable to write file " + src + " on itself.");
        }
        if (src.length() <= 0) {
            throw new IOException("Failed to copy because of source file is empty. from " + src + " to " + dest);
        }
        FileInputStream src_is = null;
        try {
            src_is = new FileInputStream(src);
            FileOutputStream dest_os = null;
            try {
                dest_os = new FileOutputStream(dest);
                copyStream(src_is, dest_os);
            } finally {
                closeOutput(dest_os);
            }
        } finally {
            closeInput(src_is);
        }
        if (keepDate) {
            dest.setLastModified(sourceFileModified);
            try {
                if (!ExifInterfaceEx.gLoadLibFail) {
                    boolean dateSet = ExifInterfaceEx.setLastModifiedNative(dest.getAbsolutePath(), sourceFileModified);
                    AppLog.logDebug("ExifManager", "result = " + dateSet);
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    public static boolean deleteNote(String path) {
        boolean result = false;
        File tempFile = null;
        try {
            File sourceFile = new File(path);
            long sourceFileModified = sourceFile.lastModified();

            tempFile = File.createTempFile("temp-" + System.currentTimeMillis(), ".jpeg");
            result = stripExifComment(sourceFile, tempFile);
            if (result) {
                copyFileKeepDate(tempFile, sourceFile, true, sourceFileModified);
                result = true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return result;
    }

    public static NoteEntry readNote(String path) {
        NoteEntry entry = null;
        try {
            File input = new File(path);
            if (input.exists() && input.isFile()) {
                String userComment = readExifComment(input);
                if (!TextUtils.isEmpty(userComment)) {
                    JSONObject json = new JSONObject(userComment);
                    long date = json.getLong("date");
                    String message = json.getString("message");
                    String writer = json.getString("writer");
                    entry = new NoteEntry(date, message, writer);
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return entry;
    }

    private static String readExifComment(File sourceFile) throws IOException, ImageReadException {
        IImageMetadata imageMetadata = Sanselan.getMetadata(sourceFile);
        String userComment = null;
        if (imageMetadata instanceof JpegImageMetadata) {
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) imageMetadata;
            TiffField field = jpegMetadata.findEXIFValue(ExifTagConstants.EXIF_TAG_USER_COMMENT);
            if (field != null) {
                Object value = field.getValue();
                if (value != null && value instanceof String) {
                    userComment = (String) value;
                }
            }
        }
        // the stored note ends at the first NUL character
        if (userComment != null) {
            int index = userComment.indexOf(0);
            if (index != -1) {
                userComment = userComment.substring(0, index);
            }
        }
        return userComment;
    }

    public static boolean saveNote(String path, NoteEntry entry) {
        boolean result = false;
        File tempFile = null;
        try {
            JSONObject json = new JSONObject();
            json.put("date", entry.date);
            json.put("message", entry.message);
            json.put("writer", entry.writer);

            File sourceFile = new File(path);
            long sourceFileModified = sourceFile.lastModified();

            tempFile = File.createTempFile("temp-" + System.currentTimeMillis(), ".jpeg");
            result = writeExifComment(sourceFile, tempFile, json.toString() + '\u0000');
            if (result) {
                copyFileKeepDate(tempFile, sourceFile, true, sourceFileModified);
                result = true;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return result;
    }

    private static boolean writeExifComment(File sourceFile, File outputFile, String value) {
        IImageMetadata metadata = null;
        try {
            metadata = Sanselan.getMetadata(sourceFile);
        } catch (ImageReadException e) {
            AppLog.logThrowable(e);
        } catch (IOException e) {
            AppLog.logThrowable(e);
        }

        JpegImageMetadata jpegMetadata = null;
        if (metadata != null) {
            jpegMetadata = (JpegImageMetadata) metadata;
        }

        TiffImageMetadata exif = null;
        if (jpegMetadata != null) {
            exif = jpegMetadata.getExif();
        }

        TiffOutputSet outputSet = null;
        if (exif != null) {
            try {
                outputSet = exif.getOutputSet();
            } catch (ImageWriteException e) {
                AppLog.logThrowable(e);
            }
        }

        if (outputSet != null) {
            TagInfo userCommentTag = ExifTagConstants.EXIF_TAG_USER_COMMENT;
            if (outputSet.findField(userCommentTag) != null) {
                outputSet.removeField(userCommentTag);
            }

            try {
                byte[] bytes = value.getBytes();
                TiffOutputField array = new TiffOutputField(userCommentTag, TiffFieldTypeConstants.FIELD_TYPE_ASCII, bytes.length, bytes);
                outputSet.getOrCreateExifDirectory().add(array);
            } catch (ImageWriteException e) {
                AppLog.logThrowable(e);
            }

            OutputStream boutputstream = null;
            try {
                boutputstream = new FileOutputStream(outputFile);
                boutputstream = new BufferedOutputStream(boutputstream);
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
            try {
                new ExifRewriter().updateExifMetadataLossless(sourceFile, boutputstream, outputSet);
                boutputstream.flush();
                return true;
            } catch (Exception exception) {
                AppLog.logThrowable(exception);
            } finally {
                if (boutputstream != null) {
                    try {
                        boutputstream.close();
                    } catch (IOException ioexception) {
                    }
                }
            }
        }
        return false;
    }

    private static boolean stripExifComment(File sourceFile, File outputFile) {
        IImageMetadata metadata = null;
        try {
            metadata = Sanselan.getMetadata(sourceFile);
        } catch (ImageReadException e) {
            AppLog.logThrowable(e);
        } catch (IOException e) {
            AppLog.logThrowable(e);
        }

        JpegImageMetadata jpegMetadata = null;
        if (metadata != null) {
            jpegMetadata = (JpegImageMetadata) metadata;
        }

        TiffImageMetadata exif = null;
        if (jpegMetadata != null) {
            exif = jpegMetadata.getExif();
        }

        TiffOutputSet outputSet = null;
        if (exif != null) {
            try {
                outputSet = exif.getOutputSet();
            } catch (ImageWriteException e) {
                AppLog.logThrowable(e);
            }
        }

        if (outputSet != null) {
            TagInfo userCommentTag = ExifTagConstants.EXIF_TAG_USER_COMMENT;
            if (outputSet.findField(userCommentTag) != null) {
                outputSet.removeField(userCommentTag);
            }

            OutputStream boutputstream = null;
            try {
                boutputstream = new FileOutputStream(outputFile);
                boutputstream = new BufferedOutputStream(boutputstream);
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
            try {
                new ExifRewriter().updateExifMetadataLossless(sourceFile, boutputstream, outputSet);
                boutputstream.flush();
                return true;
            } catch (ImageReadException exception) {
                AppLog.logThrowable(exception);
            } catch (ImageWriteException exception) {
                AppLog.logThrowable(exception);
            } catch (IOException exception) {
                AppLog.logThrowable(exception);
            } finally {
                if (boutputstream != null) {
                    try {
                        boutputstream.close();
                    } catch (IOException ioexception) {
                    }
                }
            }
        }
        return false;
    }

}
