package org.test.flashtest.viewer.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileUris;
import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;

/** Colour tools from the start page: a colour picked from a photo, RGB to hex and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ColorPickerJobTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void touchedPhotoColourIsShownInRgbAndHex() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/wall.png");
        photo.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++) for (int x = 0; x < 60; x++) image.setRGB(x, y, 0x3366CC);
        ImageIO.write(image, "png", photo);

        PhotoColorPickerActivity picker = Robolectric.buildActivity(PhotoColorPickerActivity.class).setup().visible().get();
        shadowOf(picker).clickMenuItem(R.id.picture_from_gallery);
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(source).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FileUris.getShareUri(photo, null)));
        View imageView = picker.findViewById(R.id.imageView);
        waitFor(() -> ((BitmapDrawable) ((TouchImageView) imageView).getDrawable()).getBitmap().getWidth() == 60);
        long now = SystemClock.uptimeMillis();
        imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("RGB: 51, 102, 204", ((TextView) picker.findViewById(R.id.textViewRgb)).getText().toString());
        assertEquals("HEX: #3366cc", ((TextView) picker.findViewById(R.id.textViewHex)).getText().toString());
    }

    /** Opens the RGB-to-hex converter from the colour picker's menu. */
    private static RgbToHexActivity openRgbToHex() {
        PhotoColorPickerActivity picker = Robolectric.buildActivity(PhotoColorPickerActivity.class).setup().get();
        shadowOf(picker).clickMenuItem(R.id.rgb_to_hex);
        return Robolectric.buildActivity(RgbToHexActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
    }

    @Test
    public void rgbToHexConvertsBothWays() throws Exception {
        RgbToHexActivity converter = openRgbToHex();
        EditText rgb = converter.findViewById(R.id.rgbValueEd);
        EditText hex = converter.findViewById(R.id.hexValueEd);
        rgb.setText("255.128.0");
        waitFor(() -> hex.getText().length() > 0);
        assertEquals("FF8000", hex.getText().toString());
        hex.setText("0AF");
        waitFor(() -> !rgb.getText().toString().equals("255.128.0"));
        assertEquals("0.170.255", rgb.getText().toString());
    }

    @Test
    public void rgbWithALetterClearsTheHexValue() throws Exception {
        RgbToHexActivity converter = openRgbToHex();
        EditText rgb = converter.findViewById(R.id.rgbValueEd);
        EditText hex = converter.findViewById(R.id.hexValueEd);
        rgb.setText("255.128.0");
        waitFor(() -> hex.getText().length() > 0);
        rgb.setText("255.128.O");
        waitFor(() -> hex.getText().length() == 0);
        assertEquals("", hex.getText().toString());
    }
}
