/*
 * Shows an image in a dialog and lets the user rotate it in 90-degree steps by tapping the button
 * area. OK, or cancelling by back or an outside touch, hands a file path to the callback, while
 * the Cancel button hands null. show stores the three paths and the callback, decodes the image
 * into the view and builds the dialog. rotateImage only changes the on-screen matrix; pixels are
 * written only when commitResult calls saveRotatedBitmap. commitResult then copies the original or
 * the rotated PNG to tempPath and reports that path. cleanup releases the views and dismisses the
 * dialog after every outcome.
 */
package app.tordeza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import callback.ResultCallback;
import app.fonts.ViewCleaner;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import app.dialog.DialogHelper;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.viewer.colorpicker.ZoomFitWidthImageView;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;

public class RotatePreviewDialog {

    /**
     * Angle in degrees, only ever 0, 90, 180 or 270 because rotateImage wraps it at 360.
     */
    private int rotation = 0;
    /**
     * inputPath starts at the source and moves to rotatedPath and then tempPath as each commit
     * step succeeds. Whatever it holds at the end is reported.
     */
    private String inputPath, rotatedPath, tempPath;
    private ResultCallback callback;
    private ZoomFitWidthImageView imageView;
    private ViewGroup buttonLayout;
    /**
     * Set only after a successful decode, so taps do not rotate until an image is shown.
     */
    private AtomicBoolean bitmapLoaded = new AtomicBoolean(false);
    private AlertDialog dialog;

    private void cleanup() {
        if (imageView != null) {
            // Turns on the drawing cache so getDrawingCache can return a bitmap that is recycled
            // before the views are cleared.
            imageView.setDrawingCacheEnabled(true);
            if (!(imageView.getDrawingCache() == null || imageView.getDrawingCache().isRecycled())) {
                imageView.getDrawingCache().recycle();
            }
            ViewCleaner.clearView(imageView, true);
        }
        ViewCleaner.clearView(buttonLayout, true);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * An existing dest with overwrite false returns without writing. Otherwise missing parent
     * directories are created and the file is streamed in 4096-byte chunks until read returns -1.
     * The finally block closes both streams, also on the early return.
     */
    private void copyFile(File src, File dest, boolean overwrite) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            if (dest.exists()) {
                if (!overwrite) {
                    return;
                }
            } else {
                dest.getParentFile().mkdirs();
            }
            out = new FileOutputStream(dest);
            byte[] buf = new byte[4096];
            while (true) {
                int len = in.read(buf);
                if (len != -1) {
                    out.write(buf, 0, len);
                } else {
                    return;
                }
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Passes 800 to BitmapUtils.decodeMutableUpright. An OutOfMemoryError or any other exception
     * is shown as a toast and logged, and bitmapLoaded stays false.
     */
    private void loadPreviewBitmap(Context context, String path) {
        try {
            imageView.setImageBitmap(BitmapUtils.decodeMutableUpright(context, path, 800));
            bitmapLoaded.set(true);
        } catch (OutOfMemoryError e) {
            Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            AppLog.logThrowable(e);
        } catch (Exception e2) {
            Toasts.showToastDuration(context, e2.getMessage(), Toast.LENGTH_SHORT);
            AppLog.logThrowable(e2);
        }
    }

    /**
     * With rotation 90 and a successful save, inputPath becomes rotatedPath, is copied over a
     * freshly deleted tempPath, and tempPath is reported. With rotation 0 the source itself is
     * copied. If the copy fails, the callback still gets the last path that succeeded.
     */
    private void commitResult(Context context, boolean isOkBtn) {
        if (isOkBtn) {
            // A failed save keeps the source path, so the unrotated image is copied and reported.
            if (rotation > 0 && saveRotatedBitmap()) {
                inputPath = rotatedPath;
            }
            try {
                File tempFile = new File(tempPath);
                if (tempFile.exists() && tempFile.isFile()) {
                    tempFile.delete();
                }
                copyFile(new File(inputPath), tempFile, true);
                inputPath = tempPath;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                if (e.getMessage() != null) {
                    Toasts.showToastDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
            callback.run(inputPath);
        } else {
            callback.run(null);
        }
    }

    private void rotateImage() {
        if (bitmapLoaded.get()) {
            // e.g. 270 + 90 = 360 wraps to 0. The matrix is rebuilt from scratch with this
            // absolute angle, not composed with the previous one.
            rotation += 90;
            rotation %= 360;
            applyRotationMatrix(rotation);
        }
    }

    // Writes the shown bitmap, rotated by the current angle, as PNG to rotatedPath.
    private boolean saveRotatedBitmap() {
        // Deletes any earlier output first, so a failed write cannot leave a file from an older
        // rotation at rotatedPath.
        if (rotation <= 0) {
            return false;
        }
        File pictureFile = new File(rotatedPath);
        if (pictureFile.exists()) {
            pictureFile.delete();
        }
        boolean status = false;
        try {
            // Only a BitmapDrawable can be saved, otherwise status stays false. The PNG has the
            // dimensions of the bitmap in the view, rotated, not those of the file at the source
            // path.
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate((float) rotation);
                    // The filter flag smooths the resampling. For 90 or 270 degrees the output's
                    // width and height are swapped.
                    Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(pictureFile);
                        // PNG is lossless, so the quality value 100 has no effect. status is what
                        // compress returns.
                        status = rotateBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e2) {
                        AppLog.logThrowable(e2);
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e3) {
                            }
                        }
                    } catch (Throwable th) {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e4) {
                            }
                        }
                        throw th;
                    }
                    // Recycles only the new bitmap, since createBitmap may return the source
                    // itself, which the view still shows.
                    if (bitmap != rotateBitmap && rotateBitmap != null && !rotateBitmap.isRecycled()) {
                        rotateBitmap.recycle();
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }
        return status;
    }

    // Fits the image into the view, centers it and rotates it around the view center.
    private void applyRotationMatrix(int angle) {
        // Entries 0 and 4 of the identity matrix become the scale, and 2 and 5 the translation.
        // Take a 400x1000 image in an 800x600 view: ratioX is 2 and ratioY 0.6. Being portrait, it
        // scales by 0.6 to 240x600, with no overflow. Centering gives x offset 400 - 120 = 280 and
        // y offset 0.
        Matrix matrix = new Matrix();
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        int vwidth = imageView.getWidth();
        int vheight = imageView.getHeight();
        Drawable d = imageView.getDrawable();
        // With no drawable, for example after a failed decode, the view keeps its current matrix.
        if (d == null) {
            return;
        }
        boolean isPortrait;
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        float ratioX = ((float) vwidth) / ((float) width);
        float ratioY = ((float) vheight) / ((float) height);
        matrixValues[2] = 0.0f;
        matrixValues[5] = 0.0f;
        if (width < height) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        if (!isPortrait) {
            matrixValues[4] = ratioX;
            matrixValues[0] = ratioX;
        }
        if (isPortrait) {
            matrixValues[4] = ratioY;
            matrixValues[0] = ratioY;
        }
        int newImageWidth = (int) (((float) width) * matrixValues[0]);
        int newImageHeight = (int) (((float) height) * matrixValues[4]);
        // An overflowing width switches to the width ratio, and an overflowing height then
        // switches to the height ratio. The height check comes second and can override the first.
        if (newImageWidth > vwidth) {
            matrixValues[4] = ratioX;
            matrixValues[0] = ratioX;
        }
        if (newImageHeight > vheight) {
            matrixValues[4] = ratioY;
            matrixValues[0] = ratioY;
        }
        newImageWidth = (int) (((float) width) * matrixValues[0]);
        newImageHeight = (int) (((float) height) * matrixValues[4]);
        if (newImageWidth < vwidth) {
            matrixValues[2] = (((float) vwidth) / 2.0f) - (((float) newImageWidth) / 2.0f);
        }
        if (newImageHeight < vheight) {
            matrixValues[5] = (((float) vheight) / 2.0f) - (((float) newImageHeight) / 2.0f);
        }
        matrix.setValues(matrixValues);
        // Rotates about the view center, halved as integers, so the fitted and centered image
        // stays centered as it turns.
        matrix.postRotate((float) angle, (float) (vwidth / 2), (float) (vheight / 2));
        imageView.setImageMatrix(matrix);
    }

    public void show(final Context context, String srcPath, String rotatedImg, String copiedSrc, final ResultCallback callback) {
        this.callback = callback;
        inputPath = srcPath;
        rotatedPath = rotatedImg;
        tempPath = copiedSrc;
        View root = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.paint_preview_dlg, null, false);
        imageView = (ZoomFitWidthImageView) root.findViewById(R.id.previewIv);
        buttonLayout = (ViewGroup) root.findViewById(R.id.btnLayout);
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage();
            }
        });
        // MATRIX scale type is needed for setImageMatrix to take effect.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        loadPreviewBitmap(context, srcPath);
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setView(root);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                commitResult(context, true);
                cleanup();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this button reports null. It skips commitResult, so nothing is saved or
                // copied.
                callback.run(null);
                cleanup();
            }
        });
        // Dismissing by back or an outside touch commits like OK and reports a path, not null.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                commitResult(context, true);
                cleanup();
            }
        });
        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);
        // Keeps the shown dialog so cleanup can dismiss it.
        this.dialog = builder.show();
    }
}
