package com.tortarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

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
import org.test.flashtest.ImageViewerApp;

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
}
