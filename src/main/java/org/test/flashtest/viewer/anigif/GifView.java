/*
 * Shows a GIF from a file path or raw resource: its first image as a static bitmap until a
 * background thread decodes all frames with GifDecoder, then each frame in turn by its delay.
 * setGif resets the state, sets the static bitmap and sizes the view to it with LinearLayout
 * params. onDraw follows loadState and decodeStatus: the first draw while playing starts decoding,
 * draws during loading keep polling with invalidate, and after decoding either the static bitmap
 * or the current frame is drawn. The decoder, status fields and lastFrameTime are written by the
 * decode thread and read by draws on the UI thread.
 */
package org.test.flashtest.viewer.anigif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import gifdecoder.GifDecoder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class GifView extends View {
    private GifDecoder decoder;

    private Bitmap staticBitmap;

    private int width, height;

    private long lastFrameTime;

    private int frameIndex;

    private int resourceId;
    private String filePath;

    public int decodeStatus = 0;// 0:not decoded 1:decoding failed 2:decoding ok
    public int loadState = 0;// 0:not init 1:loading resource 2:loading resource ok

    private boolean playing = false;

    /**
     * The previous decoder is dropped and loadState set to loading before the thread starts, so
     * later draws poll rather than start a second decode.
     */
    private void startDecoding() {
        clearDecoder();
        frameIndex = 0;
        loadState = 1;

        new Thread() {
            public void run() {
                decoder = new GifDecoder();
                decoder.readStream(getInputStream());
                // A zero width or height after readStream is taken as a failed decode, and onDraw
                // then keeps the static bitmap.
                if (decoder.width == 0 || decoder.height == 0) {
                    decodeStatus = 1;// failed
                } else {
                    decodeStatus = 2;// loaded
                }
                postInvalidate();
                // The first frame's delay is counted from the end of decoding.
                lastFrameTime = System.currentTimeMillis();

                // Set after decodeStatus, so onDraw's loaded branch runs only once the status has
                // been chosen.
                loadState = 2;
            }
        }.start();
    }

    /**
     * Wraps to the first frame: with 5 frames, index 4 advances to 0.
     */
    private void advanceFrame() {
        frameIndex++;
        if (frameIndex >= decoder.getFrameCount()) {
            frameIndex = 0;
        }
    }

    /**
     * A file path takes precedence; if the file cannot be opened, a positive resource id is tried,
     * otherwise null is returned.
     */
    private InputStream getInputStream() {
        if (filePath != null) {
            try {
                return new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
            }
        }
        if (resourceId > 0) {
            return getContext().getResources().openRawResource(
                    resourceId);
        }
        return null;
    }

    public void clearDecoder() {
        decoder = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loadState == 0) {
            canvas.drawBitmap(staticBitmap, 0, 0, null);
            if (playing) {
                startDecoding();
                invalidate();
            }
        } else if (loadState == 1) {
            canvas.drawBitmap(staticBitmap, 0, 0, null);
            invalidate();
        } else if (loadState == 2) {
            if (decodeStatus == 1) {
                // failed
                canvas.drawBitmap(staticBitmap, 0, 0, null);
            } else if (decodeStatus == 2) {
                // loaded
                if (playing) {
                    long now = System.currentTimeMillis();
                    // Example: lastFrameTime 1000, delay 100 and now 1150 give lastFrameTime 1100
                    // and one frame step; adding the delay rather than using now keeps the
                    // schedule from drifting, and at most one frame advances per draw.
                    if (lastFrameTime + decoder.getDelay(frameIndex) < now) {
                        lastFrameTime += decoder.getDelay(frameIndex);
                        advanceFrame();
                    }
                    Bitmap frameBitmap = decoder.getFrame(frameIndex);
                    if (frameBitmap != null)
                        canvas.drawBitmap(frameBitmap, 0, 0, null);
                    // Drawing repeatedly keeps the frame timing checked while playing.
                    invalidate();
                } else {
                    canvas
                            .drawBitmap(decoder.getFrame(frameIndex), 0, 0, null);
                }
            } else {
                canvas.drawBitmap(staticBitmap, 0, 0, null);
            }
        }
    }

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGif(String path) {
        Bitmap staticBM = BitmapFactory.decodeFile(path);
        // A file that does not decode as a bitmap has no static bitmap, so the view is left as it
        // was.
        if (staticBM != null)
            setGif(path, staticBM);
    }

    /**
     * Resets the decode state so the next draw shows staticBM and starts decoding again.
     */
    public void setGif(String path, Bitmap staticBM) {
        resourceId = 0;
        filePath = path;
        decodeStatus = 0;
        loadState = 0;
        playing = true;

        staticBitmap = staticBM;
        // The view's layout size comes from the static bitmap.
        width = staticBitmap.getWidth();
        height = staticBitmap.getHeight();
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    public void setGif(int resId) {
        setGif(resId, BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Same reset as the path variant, with the file path cleared so getInputStream reads the raw
     * resource.
     */
    public void setGif(int resId, Bitmap staticBM) {
        filePath = null;
        resourceId = resId;
        decodeStatus = 0;
        loadState = 0;
        playing = true;

        staticBitmap = staticBM;
        width = staticBitmap.getWidth();
        height = staticBitmap.getHeight();
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }
}
