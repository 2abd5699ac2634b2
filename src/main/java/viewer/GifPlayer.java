package viewer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import dranoto.giflib.ZoomGifImageView;

/**
 * Drives a GIF view frame by frame on the main thread, about 60 times a second, from the moment
 * update is called until cleanup.
 */
public class GifPlayer {
    private static final long FRAME_MS = 16;
    private final ZoomGifImageView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startTime;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            view.setMovieTime((int) (SystemClock.uptimeMillis() - startTime));
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public GifPlayer(ZoomGifImageView view) {
        this.view = view;
    }

    public void update() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            handler.post(tick);
        }
    }

    public void cleanup() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
