package dranoto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview of the GIF being made: shows the chosen pictures one after another, each for the
 * chosen delay, as the GIF will play.
 */
public class GifEncPreview extends AppCompatImageView {
    private final List<File> files = new ArrayList<File>();
    private int frame;
    private int delayMs = 500;
    private boolean playing;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!playing || files.isEmpty()) {
                return;
            }
            showFrame(frame % files.size());
            frame++;
            postDelayed(this, delayMs);
        }
    };

    public GifEncPreview(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public GifEncPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImageFileList(List files) {
        this.files.clear();
        for (Object f : files) {
            this.files.add((File) f);
        }
        frame = 0;
    }

    public void startPreview(int delayMs) {
        this.delayMs = Math.max(50, delayMs);
        stopPreview();
        playing = true;
        post(nextFrame);
    }

    public void stopPreview() {
        playing = false;
        removeCallbacks(nextFrame);
    }

    /** The picture is decoded at about the view's size. */
    private void showFrame(int index) {
        File file = files.get(index);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int limit = Math.max(getWidth(), getHeight());
        int sample = 1;
        while (limit > 0 && Math.max(options.outWidth, options.outHeight) / (sample * 2) >= limit) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPreview();
        super.onDetachedFromWindow();
    }
}
