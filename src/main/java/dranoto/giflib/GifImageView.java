package dranoto.giflib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays a GIF given as bytes, fitted into the view and centred. The listener hears once the GIF is
 * decoded.
 */
public class GifImageView extends View {

    public interface OnGifImageLoadListener {
        void onLoaded();
    }

    private Movie movie;
    private OnGifImageLoadListener loadListener;
    private boolean animating;
    private long startTime;
    private int movieTime = -1;

    public GifImageView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setOnGifImageLoadListener(OnGifImageLoadListener listener) {
        this.loadListener = listener;
    }

    public void setBytes(byte[] bytes) {
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        startTime = 0;
        requestLayout();
        invalidate();
        if (loadListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.onLoaded();
                    }
                }
            });
        }
    }

    public Movie getMovie() {
        return movie;
    }

    /** Plays on its own clock until a player sets the time or stopAnimation is called. */
    public void startAnimation() {
        animating = true;
        invalidate();
    }

    public void stopAnimation() {
        animating = false;
    }

    /** Shows the frame at the given time; a player that drives the view calls this. */
    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void clear() {
        stopAnimation();
        movie = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        int time;
        if (movieTime >= 0) {
            time = movieTime % duration;
        } else {
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }
            time = (int) ((now - startTime) % duration);
        }
        movie.setTime(time);
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (animating && movieTime < 0) {
            postInvalidateOnAnimation();
        }
    }
}
