package media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.test.flashtest.util.AppLog;

/**
 * Writes an animated GIF from picture files: every picture becomes one frame of the first
 * picture's size (the longer side at most MAX_SIDE), shown for the given delay, looping forever.
 * Each frame gets its own 256-colour palette from ColorQuantizer and is packed by LzwEncoder.
 * The work runs on its own thread and ends in the listener.
 */
public class GifEncoder {
    static final int MAX_SIDE = 480;

    public interface Listener {
        void onProgress(int i, int total);

        void onComplete(boolean success);

        void onError();
    }

    public void encode(final List files, final int delayMs, final File gifFile, final Listener listener) {
        new Thread("GifEncoder") {
            @Override
            public void run() {
                boolean success;
                try {
                    success = write(files, delayMs, gifFile, listener);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                    gifFile.delete();
                    listener.onError();
                    return;
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    gifFile.delete();
                    listener.onError();
                    return;
                }
                listener.onComplete(success);
            }
        }.start();
    }

    /**
     * False when no picture could be decoded; pictures that fail to decode are left out.
     */
    boolean write(List files, int delayMs, File gifFile, Listener listener) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(gifFile));
        int width = 0;
        int height = 0;
        int frames = 0;
        try {
            for (int i = 0; i < files.size(); i++) {
                Bitmap bitmap = decode((File) files.get(i), width, height);
                if (bitmap == null) {
                    continue;
                }
                if (frames == 0) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    out.write("GIF89a".getBytes("US-ASCII"));
                    writeShort(out, width);
                    writeShort(out, height);
                    // no global colour table: every frame carries its own
                    out.write(new byte[]{0x70, 0, 0});
                    // NETSCAPE2.0 extension: loop forever
                    out.write(new byte[]{0x21, (byte) 0xff, 0x0b});
                    out.write("NETSCAPE2.0".getBytes("US-ASCII"));
                    out.write(new byte[]{3, 1, 0, 0, 0});
                }
                writeFrame(out, bitmap, delayMs);
                bitmap.recycle();
                frames++;
                listener.onProgress(i + 1, files.size());
            }
            out.write(0x3b);
        } finally {
            out.close();
        }
        if (frames == 0) {
            gifFile.delete();
        }
        return frames > 0;
    }

    /**
     * The first picture is scaled so its longer side is at most MAX_SIDE; later ones are scaled to
     * its size.
     */
    private Bitmap decode(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        if (width == 0) {
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    private void writeFrame(OutputStream out, Bitmap bitmap, int delayMs) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] bgr = new byte[argb.length * 3];
        for (int i = 0, k = 0; i < argb.length; i++) {
            bgr[k++] = (byte) (argb[i] & 0xff);
            bgr[k++] = (byte) ((argb[i] >> 8) & 0xff);
            bgr[k++] = (byte) ((argb[i] >> 16) & 0xff);
        }
        ColorQuantizer quantizer = new ColorQuantizer(bgr, bgr.length, 10);
        byte[] palette = quantizer.buildColorMap();
        // the quantizer's map is b, g, r; GIF wants r, g, b
        for (int i = 0; i < palette.length; i += 3) {
            byte b = palette[i];
            palette[i] = palette[i + 2];
            palette[i + 2] = b;
        }
        byte[] indexed = new byte[argb.length];
        for (int i = 0, k = 0; i < indexed.length; i++) {
            indexed[i] = (byte) quantizer.findClosest(bgr[k++] & 0xff, bgr[k++] & 0xff, bgr[k++] & 0xff);
        }
        // graphic control extension: the frame's delay in hundredths of a second
        out.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
        writeShort(out, Math.max(1, delayMs / 10));
        out.write(new byte[]{0, 0});
        // image descriptor with a local colour table of 256 entries
        out.write(0x2c);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        out.write(0x87);
        out.write(palette);
        new LzwEncoder(width, height, indexed, 8).encode(out);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
