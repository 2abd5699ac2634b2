package exif;

/**
 * EXIF helpers. ExifRotation is an image's EXIF orientation as a clockwise rotation in degrees
 * plus whether the image is mirrored.
 */
public abstract class ExifUtils {

    public static class ExifRotation {
        public final int degrees;
        public final boolean mirror;

        public ExifRotation(int degrees, boolean mirror) {
            this.degrees = degrees;
            this.mirror = mirror;
        }
    }
}
