/*
 * Builds small thumbnails for media files. Each file is opened with Android's
 * MediaMetadataRetriever, reached through reflection, and its embedded picture is taken;
 * getThumbnail falls back to a frame when there is none. The picture is then scaled and
 * center-cropped. scaleCenterCrop hands off to transformBitmap, which crops to exactly the
 * requested size and recycles bitmaps according to flag bits. Failures, including out of memory,
 * are logged and not thrown, and a retriever that was created is released in the finally block.
 */
package org.test.flashtest.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * 동영상, 음악 파일에서 썸네일을 얻어오는 클래스
 *
 */
public abstract class MediaThumbnails {
    /**
     * 미디어 파일에 포함된 이미지에서 썸네일을 얻어온다<br>
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static Bitmap getThumbnailSized(String file, int maxWidth, int maxHeight) {
        Bitmap bmp = null;
        Class<?> classMediaMetadataRetriever = null;
        Object obtain = null;

        try {
            classMediaMetadataRetriever = Class.forName("android.media.MediaMetadataRetriever");
            // obtain stays null if loading or construction fails, and the finally block checks for
            // that before calling release.
            obtain = classMediaMetadataRetriever.newInstance();

            // A failing setDataSource surfaces as an InvocationTargetException; it is logged below
            // and bmp is still null, so null is returned.
            classMediaMetadataRetriever.getMethod("setDataSource", String.class).invoke(obtain, file);

            byte raw[] = (byte[]) classMediaMetadataRetriever.getMethod("getEmbeddedPicture").invoke(obtain);
            // getEmbeddedPicture returns null when the file has no picture, which leaves bmp null
            // and skips the scaling.
            if(raw != null) {
                bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            }

            if(bmp != null) {
                // 2: recycle the input bitmap
                bmp = scaleCenterCrop(bmp, maxWidth, maxHeight, 2);
            }
        } catch(Exception e) {
            AppLog.logThrowable(e);
        } catch(OutOfMemoryError e) {
            AppLog.logThrowable(e);
        } finally {
            try {
                if(obtain != null) {
                    classMediaMetadataRetriever.getMethod("release").invoke(obtain);
                }
            } catch(Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return bmp;
    }

    /**
     * 음악, 동영상의 tag에서 썸네일을 얻어오고 없으면 frame을 얻어온다<br>
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static Bitmap getThumbnail(String file) {
        Bitmap bmp = null;
        Class<?> classMediaMetadataRetriever = null;
        Object obtain = null;

        try {
            classMediaMetadataRetriever = Class.forName("android.media.MediaMetadataRetriever");
            obtain = classMediaMetadataRetriever.newInstance();

            classMediaMetadataRetriever.getMethod("setDataSource", String.class).invoke(obtain, file);

            byte raw[] = (byte[]) classMediaMetadataRetriever.getMethod("getEmbeddedPicture").invoke(obtain);
            if(raw != null) {
                bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            }

            if(bmp == null) {
                // getFrameAtTime with no arguments is used only when there is no embedded picture
                // or it failed to decode.
                bmp = (Bitmap) classMediaMetadataRetriever.getMethod("getFrameAtTime").invoke(obtain);
            }

            if(bmp != null) {
                // 2: recycle the input bitmap
                bmp = scaleCenterCrop(bmp, 96, 96, 2);
            }
        } catch(Exception e) {
            AppLog.logThrowable(e);
        } catch(OutOfMemoryError e) {
            AppLog.logThrowable(e);
        } finally {
            try {
                if(obtain != null) {
                    classMediaMetadataRetriever.getMethod("release").invoke(obtain);
                }
            } catch(Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return bmp;
    }

    /**
     * The scale set here follows the shorter side, but transformBitmap recomputes it from the
     * aspect ratios and either replaces it or drops the matrix. Example: 200x100 to 96x96 gives
     * 96/100 = 0.96 there, which is inside the skip range, so the crop is taken from (52,2) of the
     * unscaled source.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight, int recycleFlag) {
        if(source == null) {
            return null;
        }

        float scale;
        if(source.getWidth() < source.getHeight()) {
            scale = newWidth / (float) source.getWidth();
        } else {
            scale = newHeight / (float) source.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);

        // Bit 1 is always added, so this path never takes transformBitmap's padding branch.
        return transformBitmap(matrix, source, newWidth, newHeight, 1 | recycleFlag);
    }

    /**
     * scaleMode: 1 = scale up smaller bitmaps, 2 = recycle the input bitmap
     */
    @SuppressWarnings("UnusedAssignment")
    private static Bitmap transformBitmap(Matrix scaler, Bitmap source, int width, int height, int scaleMode) {
        boolean scaleUp = (scaleMode & 1) != 0;
        boolean recycle = (scaleMode & 2) != 0;

        int deltaX = source.getWidth() - width;
        int deltaY = source.getHeight() - height;
        if(!scaleUp && (deltaX < 0 || deltaY < 0)) {
            // In this case the bitmap is smaller, at least in one dimension,
            // than the target.  Transform it by placing as much of the image
            // as possible into the target and leaving the top/bottom or
            // left/right (or both) empty.
            Bitmap b2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b2);

            // Example: a 50x200 source into 100x100 gives deltaX -50 and deltaY 100, so src is
            // (0,50)-(50,150) and dst is (25,0)-(75,100).
            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(
                    deltaXHalf,
                    deltaYHalf,
                    deltaXHalf + Math.min(width, source.getWidth()),
                    deltaYHalf + Math.min(height, source.getHeight()));
            int dstX = (width - src.width()) / 2;
            int dstY = (height - src.height()) / 2;
            Rect dst = new Rect(
                    dstX,
                    dstY,
                    width - dstX,
                    height - dstY);
            c.drawBitmap(source, src, dst, null);
            if(recycle) {
                source.recycle();
            }
            return b2;
        }
        float bitmapWidthF = source.getWidth();
        float bitmapHeightF = source.getHeight();

        float bitmapAspect = bitmapWidthF / bitmapHeightF;
        float viewAspect = (float) width / height;

        // The relatively shorter side decides the scale, so after scaling it matches its target
        // and the other side overhangs for the crop. Scales from 0.9 to 1 leave the source
        // unscaled.
        if(bitmapAspect > viewAspect) {
            float scale = height / bitmapHeightF;
            if(scale < .9F || scale > 1F) {
                scaler.setScale(scale, scale);
            } else {
                scaler = null;
            }
        } else {
            float scale = width / bitmapWidthF;
            if(scale < .9F || scale > 1F) {
                scaler.setScale(scale, scale);
            } else {
                scaler = null;
            }
        }

        Bitmap b1;
        if(scaler != null) {
            // scale with filtering
            b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true);
        } else {
            b1 = source;
        }

        // The source is recycled only when a scaled copy replaced it; when scaler is null, b1 is
        // the source and must survive for the crop.
        if(recycle && b1 != source) {
            source.recycle();
        }

        int dx1 = Math.max(0, b1.getWidth() - width);
        int dy1 = Math.max(0, b1.getHeight() - height);

        Bitmap b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2, width, height);

        // createBitmap can hand back b1 itself when the window covers all of it. b1 is therefore
        // recycled only when a new bitmap came back and b1 is either a scaled copy or recycling
        // was requested.
        if(b2 != b1) {
            if(recycle || b1 != source) {
                b1.recycle();
            }
        }

        return b2;
    }
}
