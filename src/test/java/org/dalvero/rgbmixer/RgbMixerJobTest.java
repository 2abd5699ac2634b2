package org.dalvero.rgbmixer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import colorname.ColorTracker;

import org.dalvero.zipperplus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;

/** The RGB mixer as the photo colour picker's menu opens it: sliders mix, a double tap shows it full screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class RgbMixerJobTest {

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void slidersMixTheColourAndDoubleTapShowsItFullScreen() {
        RgbMixerMainActivity mixer = Robolectric.buildActivity(RgbMixerMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RgbMixerMainActivity.class)).setup().get();
        ((SeekBar) mixer.findViewById(R.id.redSeekBar)).setProgress(255);
        ((SeekBar) mixer.findViewById(R.id.greenSeekBar)).setProgress(128);
        ((SeekBar) mixer.findViewById(R.id.blueSeekBar)).setProgress(0);

        String name = mixer.getResources().getStringArray(R.array.color_names)[new ColorTracker(0xFFFF8000).getColorIndex()];
        assertEquals("#FF8000 (" + name + ")", ((TextView) mixer.findViewById(R.id.colorTv)).getText().toString());
        assertEquals("G = 128", ((TextView) mixer.findViewById(R.id.greenTv)).getText().toString());

        View root = mixer.findViewById(R.id.rootLayout);
        tap(root);
        tap(root);
        Intent next = shadowOf(mixer).getNextStartedActivity();
        assertEquals(RgbMixerFullscreenActivity.class.getName(), next.getComponent().getClassName());

        RgbMixerFullscreenActivity full = Robolectric.buildActivity(RgbMixerFullscreenActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#FF8000 (" + name + ")", ((TextView) full.findViewById(R.id.colorTv)).getText().toString());
        assertEquals(0xFFFF8000, ((ColorDrawable) full.findViewById(R.id.rootLayout).getBackground()).getColor());
    }
}
