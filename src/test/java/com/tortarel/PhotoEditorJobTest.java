package com.tortarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.cropimage.CropImageAct;
import org.test.flashtest.cropimage.CropImageView;

import tasks.Ui;

/** The photo editor as the image viewer's "edit" opens it: turned left and saved beside the picture. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class PhotoEditorJobTest {

    @Test
    public void pictureTurnedLeftIsSavedAsNameEditJpg() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.png");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);

        FiltersActivity editor = Robolectric.buildActivity(FiltersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FiltersActivity.class)
                        .putExtra("image_path", picture.getPath()).putExtra("image_size", 2048)).setup().get();
        editor.findViewById(R.id.tabRotate).performClick();
        editor.findViewById(R.id.imgRotateLeft).performClick();
        shadowOf(editor).clickMenuItem(1);

        File saved = new File(picture.getParentFile(), "photo_edit.jpg");
        assertTrue(saved.exists());
        BufferedImage out = ImageIO.read(saved);
        assertEquals(30, out.getWidth());
        assertEquals(40, out.getHeight());
        assertTrue(picture.exists());
    }

    private static FiltersActivity open(File picture) {
        return Robolectric.buildActivity(FiltersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FiltersActivity.class)
                        .putExtra("image_path", picture.getPath()).putExtra("image_size", 2048)).setup().get();
    }

    /** Taps crop, saves the crop screen's frame, presses OK on its dialog and hands its result back. */
    private static void cropAndConfirm(FiltersActivity editor) throws Exception {
        editor.findViewById(R.id.tabRotate).performClick();
        editor.findViewById(R.id.imgCrop).performClick();
        Intent cropIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
        CropImageAct crop = Robolectric.buildActivity(CropImageAct.class, cropIntent).setup().get();
        Ui.until("crop frame", () -> !((CropImageView) crop.findViewById(R.id.image)).highlights.isEmpty());
        crop.findViewById(R.id.saveBtn).performClick();
        Ui.until("completed dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.until("crop screen closed", crop::isFinishing);
        shadowOf(editor).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    @Test
    public void croppedPictureReplacesTheEditedOne() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/wide.png");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);

        FiltersActivity editor = open(picture);
        cropAndConfirm(editor);
        shadowOf(editor).clickMenuItem(1);

        BufferedImage out = ImageIO.read(new File(picture.getParentFile(), "wide_edit.jpg"));
        assertTrue("cropped, not 400x300: " + out.getWidth() + "x" + out.getHeight(),
                out.getWidth() < 400 && out.getHeight() < 300);
    }

    @Test
    public void filteredPictureIsNotFilteredAgainOnceCropped() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/wide.png");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", picture);

        FiltersActivity editor = open(picture);
        editor.findViewById(R.id.tabFilter).performClick();
        RecyclerView strip = editor.findViewById(R.id.recycler_view);
        Ui.until("filter strip", () -> strip.findViewHolderForAdapterPosition(3) != null);
        strip.findViewHolderForAdapterPosition(3).itemView.performClick();
        cropAndConfirm(editor);

        // The crop came back with the filter (invert, the fourth entry) in it: it is shown as it is.
        FiltersActivity.PhotoCanvas canvas = editor.findViewById(R.id.photoCanvas);
        Bitmap cropped = ReflectionHelpers.getField(canvas, "picture");
        Bitmap shown = ReflectionHelpers.getField(canvas, "filtered");
        assertEquals(cropped.getPixel(5, 5), shown.getPixel(5, 5));
    }
}
