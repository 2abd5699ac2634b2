package dranoto.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import gifdecoder.GifDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import mediadb.TestMediaStore;
import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.test.flashtest.ImageViewerApp;

/** The GIF maker from the start page's tool list: pick two photos, make the GIF, see it listed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class GifMakerJobTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void twoPickedPhotosBecomeATwoFrameGif() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        for (String name : new String[]{"red.png", "blue.png"}) {
            File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
            f.getParentFile().mkdirs();
            BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, name.startsWith("red") ? 0xff0000 : 0x0000ff);
            ImageIO.write(image, "png", f);
            store.add(f, "DCIM", f.lastModified());
        }
        GifChooserActivity chooser = Robolectric.buildActivity(GifChooserActivity.class).setup().get();
        AdapterView<?> grid = chooser.findViewById(R.id.rv_image);
        waitFor(() -> grid.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            final int picked = i;
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.iv_photo).performClick();
            waitFor(() -> ((TextView) grid.getAdapter().getView(picked, null, grid).findViewById(R.id.tv_count))
                    .getText().toString().equals(String.valueOf(picked + 1)));
        }
        assertTrue(chooser.findViewById(R.id.btn_make_gif).isShown());
        chooser.findViewById(R.id.btn_make_gif).performClick();

        ShadowActivity.IntentForResult edit = shadowOf(chooser).getNextStartedActivityForResult();
        GifEditActivity editor = Robolectric.buildActivity(GifEditActivity.class, edit.intent).setup().visible().get();
        editor.findViewById(R.id.btn_done).performClick();
        waitFor(() -> editor.isFinishing());
        Intent made = shadowOf(editor).getResultIntent();
        File gif = new File(made.getStringExtra("image_path"));
        GifDecoder decoder = new GifDecoder();
        try (FileInputStream in = new FileInputStream(gif)) {
            assertEquals(GifDecoder.STATUS_OK, decoder.readStream(in));
        }
        assertEquals(2, decoder.getFrameCount());
        assertEquals(32, decoder.width);
        assertEquals(550, decoder.getDelay(0));

        shadowOf(chooser).receiveResult(edit.intent, Activity.RESULT_OK, made);
        AdapterView<?> gifs = chooser.findViewById(R.id.rv_gif);
        assertEquals(1, gifs.getAdapter().getCount());
        assertTrue(gifs.isShown());

        // The made GIF, tapped in the list, opens in the GIF screen, whose share button sends it.
        gifs.performItemClick(null, 0, 0);
        GifPictureActivity shown = Robolectric.buildActivity(GifPictureActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup().get();
        waitFor(() -> shown.findViewById(R.id.btn_share).performClick() && shadowOf(shown).peekNextStartedActivity() != null);
        Intent send = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream sent = shown.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(Files.readAllBytes(gif.toPath()), sent.readAllBytes());
        }
    }
}
