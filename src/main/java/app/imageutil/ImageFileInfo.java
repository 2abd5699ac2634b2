/*
 * Reads an image file's detected format code and its EXIF orientation tag, and turns that tag into
 * a clockwise rotation of 0, 90, 180 or 270 degrees. The constructor and refresh both go through
 * loadExif, which overwrites the stored state from the file on disk. getMimeType then turns the
 * stored format code into a MIME string.
 */
package app.imageutil;

import android.media.ExifInterface;

import java.io.File;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileTypeDetector;

/**
 * 이미지 정보를 갖는 클래스
 */
public class ImageFileInfo {

    public File file = null;
    /**
     * Raw EXIF orientation tag value: -1 when the file has no such tag, and it keeps its previous
     * value when the file is missing or EXIF reading throws.
     */
    public int orientation = 0;
    public int rotation = 0;//시계방향 회전정보(90,180,270)

    private int formatType = 0;

    public ImageFileInfo(File file) {
        loadExif(file);
    }

    /**
     * Stores the file and its format code before the existence check, so getFormatType and
     * getMimeType work even for a file that is missing or unreadable.
     */
    private void loadExif(File file) {
        this.file = file;
        this.formatType = FileTypeDetector.getFileType(file);

        if (this.file.exists() && this.file.isFile()) {
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                //Exif : Orientation
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                // Reset before the switch so that any orientation other than the three rotate
                // tags, including -1, leaves rotation at 0.
                rotation = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    public int getFormatType() {
        return formatType;
    }

    public String getMimeType() {
        // FileTypeDetector 의 파일 형식 코드 (16~21)
        String mime = "image/jpeg";
        // Any code outside 16 to 21 falls through to the image/jpeg default; for example, code 5
        // yields image/jpeg.
        if (formatType == 17) {
            mime = "image/jpeg";
        } else if (formatType == 18) {
            mime = "image/png";
        } else if (formatType == 19) {
            mime = "image/bmp";
        } else if (formatType == 16) {
            mime = "image/gif";
        } else if (formatType == 20) {
            mime = "image/tiff";
        } else if (formatType == 21) {
            mime = "image/svg+xml";
        }

        return mime;
    }

    /**
     * Re-reads format and EXIF from the same file; useful after the file on disk has changed, for
     * example after it has been rotated.
     */
    public void refresh() {
        if (file != null) {
            loadExif(file);
        }
    }

}
