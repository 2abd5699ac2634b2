/*
 * Loads an image from the path in the launching intent, shows it in a crop view with a default
 * highlight rectangle, and on save draws the highlighted part of the image into a new bitmap.
 * onCreate reads the extras and works out the save URI, either from "save-path" or as a new name
 * in a working folder kept in preferences. It then loads sourceBitmap and calls applyPendingCrop,
 * which uses a background job plus the main-thread handler to install the bitmap and run
 * setupCropRunnable to build the highlight. Saving either returns the bitmap inline in the result
 * intent or hands it to saveBitmap on a background job, which writes the file, may add it to the
 * media store and shows a confirm dialog before finishing. sourceBitmap is shared state: rotation
 * swaps it and onDestroy recycles it.
 */
package org.test.flashtest.cropimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import callback.ResultCallback;
import app.dialog.DialogHelper;
import app.imageutil.ImageFileInfo;
import media.UriUtils;
import app.mount.StorageHelper;
import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.resizeimg.ImageIoUtil;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.Toasts;

/**
 * The activity can crop specific region of interest from an image.
 */
public class CropImageAct extends MonitoredActivity implements View.OnClickListener {
    private static final String TAG = "CropImage";

    /**
     * The width/height of the cropped image.
     * If not provided, the crop width/height will be used.
     */
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";

    /**
     * If turned on, the cropped image is scaled to OUTPUT_X/Y;
     * otherwise it is centered in an image of that size.
     */
    public static final String SCALE = "scale";

    /**
     * If turned on and SCALE is also on, scale up the cropped image to match OUTPUT_X/Y.
     */
    public static final String SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";

    /**
     * Extra key that turns on circle crop with a 1:1 aspect when any string value is present; the
     * value's content is never read.
     */
    private static final String CIRCLE_CROP = "circleCrop";

    private CropImageView cropImageView;

    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;
    private Button discardButton;
    private Button saveButton;
    private ImageButton optionButton;

    /**
     * Starts as JPEG and is switched to PNG in onCreate only when the save name is generated from
     * a source whose extension is png. A caller-given "save-path" always keeps JPEG, whatever its
     * extension.
     */
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * When null, saveBitmap only logs and finishes. Set in onCreate, and chooseSaveFolder moves
     * its file name into a newly picked folder.
     */
    private Uri saveUri = null;

    /**
     * If either value is zero, the default highlight has no fixed aspect; otherwise it is passed
     * to the highlight as fixed.
     */
    private int aspectX;
    private int aspectY;

    private boolean circleCrop = false;
    private final Handler handler = new Handler();

    /**
     * Both must be nonzero for saveCroppedImage to resize the crop; extras default them to 0.
     */
    private int outputX;
    private int outputY;
    /**
     * True scales through CropUtils.transform; false centers the crop in a fixed-size canvas.
     */
    private boolean scaleOutput;

    private boolean scaleUp = true;
    private boolean detectFaces = false;

    boolean waitingForPick;
    /**
     * Set when a save starts, so further taps on the save button return at once instead of
     * starting a second job.
     */
    boolean saving;

    private ContentResolver contentResolver;

    /**
     * The bitmap shown and cropped from. Rotation replaces it and recycles the old one, and
     * onDestroy recycles the current one, so other holders must not keep using it after either.
     */
    public Bitmap sourceBitmap;
    /**
     * Handed to DecodeManager in onPause so that the decoding tied to this activity is cancelled.
     */
    private final DecodeManager.ThreadSet decodeThreads = new DecodeManager.ThreadSet();

    /**
     * Stays null until setupCropRunnable finds exactly one highlight in the view; until then
     * saveCroppedImage does nothing.
     */
    CropHighlightView cropHighlight;

    private String imagePath;
    private String savePath;

    /**
     * From the "crop" extra. When false, save copies the highlight rectangle as is: no circle
     * mask, no output sizing and no inline return.
     */
    public boolean cropEnabled = true;
    /**
     * Folder where generated save names are placed. It starts from the preference and is changed
     * by chooseSaveFolder.
     */
    public String workingDir = "";
    public boolean registerInGallery = true;

    /**
     * Decodes in two passes: a bounds-only pass to read the size, then a real decode with a
     * power-of-two sample size chosen from the longer side. Very small images are enlarged
     * afterwards. Any exception or OutOfMemoryError ends in a logged null, which onCreate treats
     * as "failed to read".
     */
    private Bitmap loadBitmap(String path) {
        final int MAX_WIDTH = 2048;
        final int MAX_HEIGHT = 2048;
        final int OUT_WIDTH = 300;
        final int OUT_HEIGHT = 300;

        Bitmap imageBitmap = null;

        try {
            Uri uri = toUri(path);
            InputStream in = null;

            BitmapFactory.Options option = null;
            int sampleSize = 1;
            try {
                in = contentResolver.openInputStream(uri);

                // read only the bounds of the image first
                option = new BitmapFactory.Options();
                // With bounds only, no pixel memory is allocated. The stream is read through, so
                // it is closed here and reopened for the real decode.
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, option);
                in.close();

                if (option.outHeight > MAX_HEIGHT || option.outWidth > MAX_WIDTH) {
                    // Rounding the log means a longer side up to about 2896 (2048 times root 2)
                    // still keeps sample size 1, so the decoded bitmap can exceed 2048.
                    int scale = Math.max(option.outHeight, option.outWidth);

                    double log = Math.log((double) MAX_HEIGHT / (double) (scale)) / Math
                            .log(0.5);
                    // Example: 4000x3000 gives log = log2(4000/2048) ≈ 0.97, which rounds to 1, so
                    // sampleSize 2 decodes to 2000x1500.
                    sampleSize = (int) Math.pow(2, (int) Math.round(log));
                }
            }
            catch (FileNotFoundException e) {
                AppLog.logError(TAG, "file " + path + " not found");
                return null;
            }
            catch (IOException e) {
                AppLog.logError(TAG, "file " + path + " not found");
                return null;
            }

            // A fresh Options object, so inJustDecodeBounds is false and pixels are really
            // decoded.
            BitmapFactory.Options decodeOption = new BitmapFactory.Options();
            decodeOption.inSampleSize = sampleSize;

            try {
                in = contentResolver.openInputStream(uri);
                imageBitmap = BitmapFactory.decodeStream(in, null, decodeOption);
                in.close();
                // small images are scaled up using their original size
                if (option.outHeight < OUT_HEIGHT && option.outWidth < OUT_WIDTH) {
                    // The shorter side is raised to 300. Example: 200x100 gives scale 3, so the
                    // result is 600x300. The original size can be used because the sample size is
                    // 1 for such small images.
                    float scale = (float) OUT_HEIGHT / Math.min(option.outHeight, option.outWidth);
                    imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (option.outWidth * scale), (int) (option.outHeight * scale), true);
                }
                return imageBitmap;
            }
            catch (FileNotFoundException e) {
                AppLog.logError(TAG, "file " + path + " not found");
                return null;
            }
            catch (IOException e) {
                AppLog.logError(TAG, "file " + path + " not found");
                return null;
            }
            finally {
                // Also closes the stream on paths that threw before the explicit close.
                CropUtils.closeSilently(in);
            }
        }
        catch (Exception e) {
            AppLog.logThrowable(e);
            return null;
        }
        catch (OutOfMemoryError  e) {
            AppLog.logThrowable(e);
            return null;
        }
    }

    private Uri toUri(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * An empty argument falls back to a Temp folder on external storage, created if needed, before
     * the folder browser opens. A pick is accepted only if it is an existing, writable directory.
     * It then becomes workingDir, is saved to preferences, and the current save file name moves
     * into it.
     */
    private void chooseSaveFolder(String selectFolder) {
        if (selectFolder == null || selectFolder.length() == 0) {
            selectFolder = Environment.getExternalStorageDirectory() + "/Temp";
        }
        File dir = new File(selectFolder);
        FileUtils2.mkdirsIfNeeded(dir);

        CmdBrowserDialog.createDialogWithFilter(this, getString(R.string.img_res_save_folder), dir.getAbsolutePath(), 4, "", false, false, new ResultCallback<String[]>() {
            @Override
            public void run(final String[] selectedFiles) {
                if (selectedFiles != null && selectedFiles.length >= 1) {
                    try {
                        File selectFile = new File(selectedFiles[0]);
                        if (selectFile.exists() && selectFile.isDirectory() && selectFile.canWrite()) {
                            workingDir = selectFile.getAbsolutePath();
                            if (saveUri != null) {
                                File saveFile = new File(saveUri.getPath());
                                // Only the file name is kept, so the name moves unchanged into the
                                // newly picked folder.
                                saveFile = new File(selectFile, saveFile.getName());
                                saveUri = Uri.fromFile(saveFile);
                            }
                            saveWorkingDirectory();
                        } else {
                            Toasts.showToastDuration(CropImageAct.this
                                    , CropImageAct.this.getString(R.string.msg_cannot_write_selectfolder)
                                    , Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        if (e.getMessage() != null) {
                            Toasts.showToastDuration(CropImageAct.this, e.getMessage(), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });
    }

    /**
     * The stored preference overrides the field's default. When both are empty, DCIM/Resized on
     * external storage is used. Any exception from here makes onCreate finish the activity.
     */
    private void prepareWorkingDirectory() {
        workingDir = AppPrefs.getStringPrefOr(this, "pref_imagesize_working_dir", workingDir);

        if (workingDir == null || workingDir.length() == 0) {
            workingDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Resized").getAbsolutePath();
        }

        FileUtils2.mkdirsIfNeeded(new File(workingDir));
    }

    private void saveWorkingDirectory() {
        // Written on the task executor and skipped once the activity is finishing.
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                AppPrefs.putStringPref(CropImageAct.this, "pref_imagesize_working_dir", workingDir);
            }
        });
    }

    /**
     * Runs on the background job thread started by saveCroppedImage, and always either finishes
     * the activity or leaves that to the dialog it posts. The bitmap is written at quality 100. If
     * the file then exists, it may be added to the media store, a confirm dialog is posted, and
     * the method returns without setting a result. Otherwise it falls through and reports
     * RESULT_OK with the URI string as the intent action.
     */
    private void saveBitmap(final Bitmap m) {
        if (saveUri != null) {
            File oldFile = new File(UriUtils.getFilePath(ImageViewerApp.getInstance(), saveUri));
            File parent = oldFile.getParentFile();
            // The parent folder must exist before the output stream can create the file.
            if (!parent.exists()) {
                parent.mkdirs();
            }
            OutputStream outputStream = null;
            try {
                outputStream = contentResolver.openOutputStream(saveUri);
                if (outputStream != null) {
                    if (!m.compress(compressFormat, 100, outputStream)) {
                        // A false return from compress is turned into an exception, so it takes
                        // the same cleanup path as an I/O failure.
                        throw new IOException("compress failed");
                    }
                    outputStream.close();
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
                if (!m.isRecycled()) {
                    m.recycle();
                }
                // On a write failure the activity finishes with no result set.
                finish();
                return;
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError is only logged; the code below still runs and checks whether
                // a file was written.
                AppLog.logThrowable(e);
            } finally {
                CropUtils.closeSilently(outputStream);
            }

            try {
                final ImageFileInfo imageInfo = new ImageFileInfo(oldFile);
                if (imageInfo.file.exists()) {

                    if (registerInGallery) {
                        String[] fnames = FileUtils2.splitFileNameAndExt(imageInfo.file);
                        ImageIoUtil.insertMediaStore(getContentResolver(), fnames[0], imageInfo.file, System.currentTimeMillis(), imageInfo);
                    }

                    // This runs on a worker thread, so the dialog must be posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            String title = getString(R.string.convert_completed);
                            String msg = String.format(getString(R.string.msg_imagefile_converted), imageInfo.file.getAbsolutePath());
                            DialogHelper.showConfirmDialog(CropImageAct.this, title, msg.toString(), new ResultCallback<Boolean>() {
                                public void run(Boolean parameter) {
                                    handleResult(parameter);
                                }

                                public void handleResult(Boolean parameter) {
                                    // A true answer shares the saved file before finishing; the
                                    // confirm dialog's OK gives null, which does not share.
                                    // Either answer finishes the activity.
                                    if (Boolean.TRUE.equals(parameter)) {
                                        ArrayList<File> files = new ArrayList<File>();
                                        files.add(imageInfo.file);
                                        FileIntentUtils.shareFiles(CropImageAct.this, files, "");
                                    }
                                    finish();
                                }
                            });
                        }
                    });
                    // The bitmap can be freed at once, because the dialog only uses the file on
                    // disk. The return also skips setResult.
                    if (!m.isRecycled()) {
                        m.recycle();
                    }
                    return;
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            // Reached when the file doesn't exist or the media-store step threw; the result
            // intent's action is the save URI's string.
            Bundle extras = new Bundle();
            setResult(RESULT_OK, (new Intent(saveUri.toString())).putExtras(extras));
        } else {
            AppLog.logError(TAG, "not defined image url");
        }

        if (!m.isRecycled()) {
            m.recycle();
        }

        finish();
    }

    private void checkStorage(Activity context) {
        long available = getFreeSpace();

        showStorageStatus(context, available);
    }

    /**
     * getFreeSpace returns -2 on failure, and both -2 and 0 fall under availableSpace < 1, so both
     * show the "Not enough space" toast.
     */
    private void showStorageStatus(Activity context, long availableSpace) {
        String error_msg = null;
        if (availableSpace == -1) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_CHECKING) {
                error_msg = "Preparing card";
            }
            else {
                error_msg = "No storage card";
            }
        }
        else if (availableSpace < 1) {
            error_msg = "Not enough space";
        }

        if (error_msg != null) {
            Toasts.showToastDuration(context, error_msg, Toast.LENGTH_LONG);
        }
    }

    /**
     * The cropEnabled branch copies the highlight region and may circle-mask it and resize it. It
     * then returns the bitmap inline when the intent asks for "data" or "return-data", or else
     * saves it on a background job. The second branch copies the region unchanged and always saves
     * to a file.
     */
    private void saveCroppedImage() {
        if (saving) {
            return;
        }

        if (cropHighlight != null && cropEnabled) {
            saving = true;
            // The rectangle is used as the source rectangle on sourceBitmap, so it is in bitmap
            // pixels, and the copy is 1:1.
            Rect r = cropHighlight.getCropRect();

            int width = r.width();
            int height = r.height();

            final Bitmap croppedImage = Bitmap
                    .createBitmap(width, height, Bitmap.Config.ARGB_8888);
            {
                Canvas canvas = new Canvas(croppedImage);
                Rect dstRect = new Rect(0, 0, width, height);
                Paint paint = new Paint();
                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(sourceBitmap, r, dstRect, paint);
                // Clearing with DIFFERENCE wipes everything outside the circle to transparent,
                // leaving only the disc. The radius is half the width, so with a non-square crop
                // the disc follows the width.
                if (circleCrop) {
                    canvas = new Canvas(croppedImage);
                    Path p = new Path();
                    p.addCircle(width / 2.0f, height / 2.0f, width / 2.0f, Path.Direction.CW);
                    canvas.clipPath(p, Region.Op.DIFFERENCE);
                    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                }
            }

            Bitmap oldimage = croppedImage;
            if (outputX != 0 && outputY != 0) {
                /*
                 * If the output is required to a specific size then scale or fill
                 * the cropped image before returning it to the caller.
                 */
                if (scaleOutput) {
                    // transform can return its input. The original is recycled only when a new
                    // bitmap came back.
                    oldimage = CropUtils.transform(new Matrix(), oldimage, outputX, outputY, scaleUp);
                    if (croppedImage != oldimage) {
                        croppedImage.recycle();
                    }
                }
                else {
                    // This branch draws straight from sourceBitmap into an RGB_565 canvas, so it
                    // has no alpha, and the circle mask made above doesn't carry into it.
                    Bitmap bitmap = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    Rect srcRect = cropHighlight.getCropRect();
                    Rect dstRect = new Rect(0, 0, outputX, outputY);

                    // Example: a 400x300 crop into a 200x200 output gives dx=100 and dy=50, so the
                    // source is inset to its central 200x200. A 100x100 crop into 200x200 gives
                    // dx=-50, so the destination is inset to its central 100x100, and the rest
                    // keeps the new bitmap's initial contents.
                    int dx = (srcRect.width() - dstRect.width()) / 2;
                    int dy = (srcRect.height() - dstRect.height()) / 2;

                    // If the srcRect is too big, use the center part of it.
                    srcRect.inset(Math.max(0, dx), Math.max(0, dy));
                    // If the dstRect is too big, use the center part of it.
                    dstRect.inset(Math.max(0, -dx), Math.max(0, -dy));
                    // Draw the cropped bitmap in the center
                    canvas.drawBitmap(sourceBitmap, srcRect, dstRect, null);

                    oldimage = bitmap;
                    croppedImage.recycle();
                }
            }

            Bundle myExtras = getIntent().getExtras();
            // In the inline path the bitmap itself goes into the result extras and nothing is
            // written to storage.
            if (myExtras != null && (myExtras.getParcelable("data") != null
                    || myExtras.getBoolean("return-data"))) {
                Bundle extras = new Bundle();
                extras.putParcelable("data", oldimage);
                setResult(RESULT_OK, new Intent().setAction("inline-data").putExtras(extras));
                finish();
            }
            else {
                final Bitmap b = oldimage;
                CropUtils.startBackgroundJob(this, null, getString(R.string.saving_image), new Runnable() {
                    public void run() {
                        saveBitmap(b);
                    }
                }, handler);
            }
        }
        else if (!cropEnabled && cropHighlight != null) {
            saving = true;
            Rect r = cropHighlight.getCropRect();
            final Bitmap croppedImage = Bitmap
                    .createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
            {
                int width = r.width();
                int height = r.height();
                Canvas canvas = new Canvas(croppedImage);
                Rect dstRect = new Rect(0, 0, width, height);
                Paint paint = new Paint();
                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(sourceBitmap, r, dstRect, paint);
            }
            CropUtils.startBackgroundJob(this, null, getString(R.string.saving_image), new Runnable() {
                public void run() {
                    saveBitmap(croppedImage);
                }
            }, handler);
        }
    }

    /**
     * The bitmap must already be non-null; onCreate checks this before calling. The worker blocks
     * on the latch until the posted UI step has set the bitmap and centered the view. Only then
     * does setupCropRunnable run, so the image matrix it reads reflects the centered view.
     */
    private void applyPendingCrop() {
        if (isFinishing()) {
            return;
        }

        cropImageView.setBitmapResetBase(sourceBitmap, true);
        CropUtils.startBackgroundJob(this, null, "Please wait\u2026", new Runnable() {
            public void run() {
                final CountDownLatch latch = new CountDownLatch(1);
                final Bitmap b = sourceBitmap;
                handler.post(new Runnable() {
                    public void run() {
                        if (b != sourceBitmap && b != null) {
                            cropImageView.setBitmapResetBase(b, true);
                            sourceBitmap.recycle();
                            sourceBitmap = b;
                        }
                        if (cropImageView.getScale() == 1F) {
                            cropImageView.center(true, true);
                        }
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is rethrown unchecked instead of going on with an
                    // unprepared view.
                    throw new RuntimeException(e);
                }
                setupCropRunnable.run();
            }
        }, handler);
    }

    /**
     * Runs from the background worker at startup and from the UI thread after a rotation. run
     * reads the view's image matrix on the calling thread, then posts the highlight building to
     * the handler. The fields keep the matrix between these two steps.
     */
    Runnable setupCropRunnable = new Runnable() {

        Matrix imageMatrix;
        float scale = 1F;

        // Example: a 1000x800 bitmap gives cropWidth 640. With aspect 16:9, cropHeight becomes
        // 640*9/16=360, and the box sits at left 180, top 220. With aspect 3:4, cropWidth becomes
        // 640*3/4=480 instead. Integer division truncates each step.
        private void makeDefaultHighlight() {
            CropHighlightView hv = new CropHighlightView(cropImageView);
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();

            Rect imageRect = new Rect(0, 0, width, height);

            // Make the default size about 4/5 of the width or height
            int cropWidth = Math.min(width, height) * 4 / 5;
            int cropHeight = cropWidth;

            if (aspectX != 0 && aspectY != 0) {
                if (aspectX > aspectY) {
                    cropHeight = cropWidth * aspectY / aspectX;
                }
                else {
                    cropWidth = cropHeight * aspectX / aspectY;
                }
            }

            int left = (width - cropWidth) / 2;
            int top = (height - cropHeight) / 2;

            RectF cropRect = new RectF(left, top, left + cropWidth, top + cropHeight);
            hv.setup(imageMatrix, imageRect, cropRect, circleCrop, (aspectX != 0 && aspectY != 0));
            // Clearing first keeps one highlight, so a rotation replaces the old box instead of
            // adding another.
            cropImageView.highlights.clear();
            cropImageView.addHighlight(hv);
        }

        public void run() {
            imageMatrix = cropImageView.getImageMatrix();

            handler.post(new Runnable() {
                public void run() {
                    makeDefaultHighlight();
                    cropImageView.invalidate();
                    // cropHighlight is taken only when exactly one highlight exists, which the
                    // clear above ensures.
                    if (cropImageView.highlights.size() == 1) {
                        cropHighlight = (CropHighlightView) cropImageView.highlights.get(0);
                        cropHighlight.setFocus(true);
                    }
                    if (cropImageView.getScale() == 1F) {
                        cropImageView.center(true, true);
                    }
                }
            });
        }
    };

    /**
     * All five buttons send their clicks to this activity's onClick.
     */
    private void initViews() {
        cropImageView = (CropImageView) findViewById(R.id.image);
        cropImageView.setActivity(this);

        saveButton = (Button) findViewById(R.id.saveBtn);
        discardButton = (Button) findViewById(R.id.discardBtn);
        rotateLeftButton = (ImageButton) findViewById(R.id.rotateLeftBtn);
        rotateRightButton = (ImageButton) findViewById(R.id.rotateRightBtn);
        optionButton = (ImageButton) findViewById(R.id.optionBtn);

        saveButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
    }

    /**
     * Returns the available byte count divided by 400000 and truncated. Example: 1,000,000 bytes
     * gives 2; anything under 400000 gives 0. A negative quotient or any exception gives -2.
     */
    private static long getFreeSpace() {
        try {
            double availableSize = StorageHelper.getAvailableBytes() / 400000.0f;
            return (availableSize >= 0) ? (long) availableSize : -2;
        }
        catch (Exception e) {
            // ignore
        }
        return -2;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in initViews.
        if (discardButton == v) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (saveButton == v) {
            // Save failures, including running out of memory, become a toast instead of a crash.
            try {
                saveCroppedImage();
            }
            catch (Exception e) {
                AppLog.logThrowable(e);
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
            catch (OutOfMemoryError  e) {
                AppLog.logThrowable(e);
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
        else if (rotateLeftButton == v) {
            try {
                // The old bitmap is recycled only after the view holds the rotated one, and only
                // if rotate returned a different object. The highlight is then rebuilt for the new
                // width and height.
                Bitmap oldBitmap = sourceBitmap;
                sourceBitmap = CropUtils.rotate(sourceBitmap, -90F);

                BitmapHolder holder = new BitmapHolder(sourceBitmap);
                cropImageView.setRotatedBitmap(holder, true);
                if (oldBitmap != sourceBitmap) {
                    if (!oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                }
                setupCropRunnable.run();
            }
            catch (OutOfMemoryError  e) {
                AppLog.logThrowable(e);
            }
        }
        else if (rotateRightButton == v) {
            try {
                Bitmap oldBitmap = sourceBitmap;
                sourceBitmap = CropUtils.rotate(sourceBitmap, 90F);

                BitmapHolder holder = new BitmapHolder(sourceBitmap);
                cropImageView.setRotatedBitmap(holder, true);
                if (oldBitmap != sourceBitmap) {
                    if (!oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                }
                setupCropRunnable.run();
            }
            catch (OutOfMemoryError  e) {
                AppLog.logThrowable(e);
            }
        }
        else if (optionButton == v) {
            AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
            builder.setTitle(R.string.option);
            // The menu has a single item, so which==0 is the only choice that opens the folder
            // chooser.
            builder.setItems(new String[]{getString(R.string.img_res_save_folder)}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == 0) {
                        chooseSaveFolder(workingDir);
                    }
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's language setting after a configuration change.
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        contentResolver = getContentResolver();

        setContentView(R.layout.cropimage_act);
        initViews();
        checkStorage(this);

        try {
            // Must run before the extras are read, because a generated save name is placed in
            // workingDir.
            prepareWorkingDirectory();
        } catch (Exception e) {
            AppLog.logThrowable(e);
            if (e.getMessage() != null) {
                Toasts.showToastDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // The circle defaults are set before the aspect extras are read, so explicit
            // aspectX/aspectY extras override the 1:1.
            if (extras.getString(CIRCLE_CROP) != null) {
                circleCrop = true;
                aspectX = 1;
                aspectY = 1;
            }
            imagePath = extras.getString("image-path");
            savePath = extras.getString("save-path");
            if (!TextUtils.isEmpty(savePath)) {
                saveUri = toUri(savePath);
            } else {
                // Example: "photo.PNG" keeps the extension "PNG" and switches to PNG output,
                // "shot.gif" becomes a .jpg name, and a name with no dot, or a leading dot only,
                // keeps its full name with "jpg". If imagePath is null, the exception is logged
                // and saveUri stays null.
                savePath = null;
                saveUri = null;
                try {
                    File oldFile = new File(imagePath);
                    String newFileName;
                    File newFile;
                    String name = oldFile.getName();
                    File newDir = new File(workingDir);
                    newFile = new File(newDir, name);
                    String ext = "jpg";
                    int idx = name.lastIndexOf(".");
                    if (idx > 0) {
                        ext = name.substring(idx + 1);
                        name = name.substring(0, idx);
                        if (!ext.equalsIgnoreCase("png")) {
                            ext = "jpg";
                        } else {
                            compressFormat = Bitmap.CompressFormat.PNG;
                        }
                    }
                    newFileName = name;
                    newFileName = FileUtils2.makeUniqueNameWithSuffix(newFileName, "." + ext, newDir);
                    newFile = new File(newDir, newFileName + "." + ext);
                    savePath = newFile.getAbsolutePath();
                    saveUri = Uri.fromFile(newFile);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            // Loaded before the remaining extras are read; a null result ends the activity below.
            sourceBitmap = loadBitmap(imagePath);
            aspectX = extras.getInt("aspectX", aspectX);
            aspectY = extras.getInt("aspectY", aspectY);
            outputX = extras.getInt(OUTPUT_X);
            outputY = extras.getInt(OUTPUT_Y);
            scaleOutput = extras.getBoolean(SCALE, true);
            scaleUp = extras.getBoolean(SCALE_UP_IF_NEEDED, true);
            cropEnabled = extras.getBoolean("crop", true);
        }

        // Also reached when the intent carries no extras, since nothing is loaded then.
        if (sourceBitmap == null) {
            AppLog.logDebug(TAG, "finish!!!");
            Toasts.showToastDuration(this, getString(R.string.msg_failed_to_read_image), Toast.LENGTH_SHORT);
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applyPendingCrop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Recycled after super.onDestroy; any background save has received its own bitmap.
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the decoding threads in this activity's set whenever it leaves the foreground.
        DecodeManager.getInstance().cancelThreadDecoding(decodeThreads);
    }
}
