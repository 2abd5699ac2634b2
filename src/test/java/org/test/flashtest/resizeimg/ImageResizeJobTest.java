package org.test.flashtest.resizeimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import callback.ResultCallback;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.robolectric.shadows.ShadowDialog;

/** The image resizer as the browser opens it for a picture: OK writes the resized copy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ImageResizeJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void okWritesTheResizedPictureToTheSaveFolder() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/big.png");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", picture);

        ImagePreViewActivity screen = Robolectric.buildActivity(ImagePreViewActivity.class,
                new Intent(app, ImagePreViewActivity.class).putExtra("imagepath", picture.getPath())).setup().get();
        screen.findViewById(R.id.okBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File out = new File(Environment.getExternalStorageDirectory(), "DCIM/Resized/big.png");
        long end = System.currentTimeMillis() + 20000;
        while (!done(out) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no resized copy", out.length() > 0);
        BufferedImage resized = ImageIO.read(out);
        assertEquals(800, resized.getWidth());
        assertEquals(600, resized.getHeight());
        assertTrue(picture.exists());
    }

    /** The screen reports the converted file once it is written. */
    private static boolean done(File out) {
        Dialog shown = ShadowDialog.getLatestDialog();
        TextView message = shown == null || !shown.isShowing() ? null : shown.findViewById(android.R.id.message);
        return message != null && message.getText().toString().contains(out.getPath());
    }

    @Test
    public void optionsDialogOkHandsTheChosenSizeToTheScreen() throws Exception {
        ImagePreViewActivity screen = Robolectric.buildActivity(ImagePreViewActivity.class,
                new Intent(app, ImagePreViewActivity.class)).setup().get();
        Object[] result = new Object[1];
        ResizeOptDialog dialog = new ResizeOptDialog(screen, new ResultCallback() {
            @Override
            public void run(Object o) {
                result[0] = o;
            }
        });
        dialog.title = "Options";
        dialog.imageSizeIndex = 3;
        dialog.saveFolder = "/sdcard/Out";
        dialog.show();
        assertEquals("Options", ((TextView) dialog.findViewById(R.id.popupTitle)).getText().toString());
        dialog.findViewById(R.id.okBtn).performClick();
        assertEquals(3, screen.resizeSize);
        assertEquals("/sdcard/Out", screen.workingDir);
        assertTrue(((Boolean[]) result[0])[0]);
    }
}
