/*
 * Fills the screen with the color stored in the mixer's red, green and blue preference values and
 * overlays its hex code and matched color name. Each onResume calls refreshColor, which reloads
 * the three channels, sets the background, picks black or white text by brightness, names the
 * color through a reused ColorTracker and builds the label. The label starts opaque and fades out
 * over five seconds, and a touch-down restores it and restarts the fade.
 */
package org.dalvero.rgbmixer;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import colorname.ColorTracker;
import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;

/**
 * Shows the color mixed in the RGB mixer over the whole screen, with its hex
 * code and nearest color name fading out after a while.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class RgbMixerFullscreenActivity extends MyAppCompatActivity {
    private ViewGroup rootView;
    private TextView colorTextView;

    private String[] colorNames;
    private int redValue, greenValue, blueValue;
    private ColorTracker colorMatch = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rgbmixer_fullscreen_activity);

        rootView = (ViewGroup) findViewById(R.id.rootLayout);
        colorTextView = (TextView) findViewById(R.id.colorTv);

        colorNames = getResources().getStringArray(R.array.color_names);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        colorTextView.clearAnimation();
        colorTextView.animate().cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here means changes made in the mixer while this screen was hidden show up on
        // return.
        refreshColor();
    }

    private void refreshColor() {
        redValue = PrefsHelper.loadInt("red_rgb_mixer", getApplicationContext());
        greenValue = PrefsHelper.loadInt("green_rgb_mixer", getApplicationContext());
        blueValue = PrefsHelper.loadInt("blue_rgb_mixer", getApplicationContext());

        int newColor = Color.rgb(redValue, greenValue, blueValue);

        rootView.setBackgroundColor(newColor);
        if (isLightColor(newColor)) {
            colorTextView.setTextColor(Color.BLACK);
        } else {
            colorTextView.setTextColor(Color.WHITE);
        }

        // The tracker is built once and then only updated with the new color.
        if (colorMatch == null) {
            colorMatch = new ColorTracker(newColor);
        } else {
            colorMatch.setColor(newColor);
        }

        String colorName = "";
        int ci = colorMatch.getColorNameIndex();
        // A negative index, or one past the end of the names array, leaves the name empty so only
        // the hex code is shown.
        if (ci >= 0) {
            try {
                colorName = colorNames[ci];
            } catch (ArrayIndexOutOfBoundsException e) {
                colorName = "";
            }
        }

        // Masking drops the alpha byte, so Color.rgb(255, 128, 0) prints as "#FF8000".
        String colorHexString = String.format("#%06X", (0xFFFFFF & newColor));
        StringBuilder sb = new StringBuilder(colorHexString);
        int start = -1, end = -1;
        if (StringUtils.isNotEmpty(colorName)) {
            // Start skips the two characters " (", so with the 7-character hex code and the name
            // "Orange" the span covers 9 to 15 and leaves ")" at normal size.
            start = sb.length() + 2;
            end = start + colorName.length();
            sb.append(" (" + colorName + ")");
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
        // Both stay -1 when there is no name, so no size span is applied.
        if (start > 0 && end > 0) {
            int size = (int) DensityUtil.dipToPx(12f);
            ssb.setSpan(new AbsoluteSizeSpan(size), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        colorTextView.setText(ssb);
        colorTextView.setAlpha(1f);

        fadeOutText();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            colorTextView.clearAnimation();
            colorTextView.animate().cancel();
            colorTextView.setAlpha(1f);
            fadeOutText();
        }
        return super.onTouchEvent(event);
    }

    // Perceived brightness using weighted RGB components.
    private boolean isLightColor(int color) {
        // Channels are weighted 299, 587 and 114 per thousand, so pure red gives 76 and gets white
        // text, while yellow gives 225 and gets black.
        int rgb = Color.red(color) * 299
                + Color.green(color) * 587
                + Color.blue(color) * 114;
        if ((rgb / 1000) >= 128) {
            return true;
        }
        return false;
    }

    private void fadeOutText() {
        // Any running fade is cancelled first so the new five-second fade starts from the current
        // alpha.
        colorTextView.clearAnimation();
        colorTextView.animate().cancel();

        colorTextView.animate().setDuration(5000).alpha(0f).start();
    }
}
