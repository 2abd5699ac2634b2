package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import gifdecoder.GifDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The GIF maker's encoder (GifEditActivity) read back by the GIF player's decoder. */
@RunWith(RobolectricTestRunner.class)
public class GifEncoderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File picture(String name, int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File f = tmp.newFile(name);
        ImageIO.write(image, "png", f);
        return f;
    }

    private boolean encode(List<File> files, int delayMs, File gif) throws Exception {
        final boolean[] result = new boolean[2];
        final CountDownLatch done = new CountDownLatch(1);
        new GifEncoder().encode(files, delayMs, gif, new GifEncoder.Listener() {
            public void onProgress(int i, int total) {
            }

            public void onComplete(boolean success) {
                result[0] = success;
                done.countDown();
            }

            public void onError() {
                result[1] = true;
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertFalse("encoder error", result[1]);
        return result[0];
    }

    @Test
    public void picturesBecomeLoopingFramesWithTheChosenDelay() throws Exception {
        List<File> files = Arrays.asList(picture("a.png", 40, 30, 0xff0000),
                picture("b.png", 40, 30, 0x00ff00), picture("c.png", 80, 60, 0x0000ff));
        File gif = new File(tmp.getRoot(), "out.gif");
        assertTrue(encode(files, 200, gif));

        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.readStream(new FileInputStream(gif)));
        assertEquals(3, decoder.getFrameCount());
        assertEquals(40, decoder.width);
        assertEquals(30, decoder.height);
        assertEquals(200, decoder.getDelay(2));
        int[] expected = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Bitmap frame = decoder.getFrame(i);
            assertEquals(40, frame.getWidth());
            int c = frame.getPixel(20, 15);
            assertEquals("frame " + i, expected[i] & 0xf0f0f0, c & 0xf0f0f0);
        }
    }

    @Test
    public void noPictureWritesNoFile() throws Exception {
        File gif = new File(tmp.getRoot(), "none.gif");
        assertFalse(encode(new ArrayList<File>(), 100, gif));
        assertFalse(gif.exists());
    }
}
