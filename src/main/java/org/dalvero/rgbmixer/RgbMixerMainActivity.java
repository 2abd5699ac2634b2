/*
 * Shows a color mixed with three sliders, stores each channel in shared preferences, and cycles
 * the slider labels' text color. Each slider change sets its channel field, redraws through
 * updateColorDisplay and saves the value. loadSavedColor restores the channels in onCreate and
 * again in onResume. A runnable that re-posts itself interpolates between stop colors while
 * resumed is true; onPause clears that flag and removes any pending post. Touches on the root
 * layout are split into taps, where two within 500 ms open the fullscreen activity, and vertical
 * swipes, which slide the slider panel down or back.
 */
package org.dalvero.rgbmixer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import colorname.ColorTracker;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;

/**
 * API 16 is the level that provides ViewPropertyAnimator.withEndAction, which animateScroll uses.
 */
@TargetApi(16)
public class RgbMixerMainActivity extends MyAppCompatActivity implements View.OnTouchListener {
    private RelativeLayout rootView;
    private ViewGroup seekBarContainer;
    private TextView colorText;
    private String[] colorNames;

    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;
    private TextView redLabel;
    private TextView greenLabel;
    private TextView blueLabel;

    private int screenWidth;
    private int screenHeight;

    private int red;
    private int green;
    private int blue;

    private Runnable colorCycleTask;
    private int segmentIndex = 0;
    /**
     * Starts at 0 only for the first segment; after each segment it restarts at 1, because step 0
     * of a segment gives the same color as step 50 of the one before.
     */
    private int stepIndex;
    private int redValue;
    private int greenValue;
    private int blueValue;
    private int frameDelay = 1;
    private boolean idleFlag = false;
    private boolean tapPending = false;
    private final int stepsPerSegment = 50;
    private final int lastSegment = 7;

    private float startX, endX, startY, endY;
    private boolean scrolling = false;
    private boolean scrolledUp = false;

    /**
     * Eight stops per channel, read in parallel by index; the last stop equals the first, so the
     * wrap from the final segment back to segment 0 shows no jump.
     */
    private int[] redStops = { 148, 75, 0, 0, 255, 255, 255, 148 };
    private int[] greenStops = { 0, 0, 0, 255, 255, 127, 0, 0 };
    private int[] blueStops = { 211, 130, 255, 0, 0, 0, 0, 211 };

    private final int animDuration = 700;
    private ColorTracker colorLookup = null;

    // Whether the activity is in the foreground; gates the color cycle loop
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rgbmixer_main_activity);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Only screenHeight is read later, to size the panel slide in handleSwipe.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        rootView = (RelativeLayout) findViewById(R.id.rootLayout);
        seekBarContainer = (ViewGroup) findViewById(R.id.seekBarLayout);
        redLabel = (TextView) findViewById(R.id.redTv);
        greenLabel = (TextView) findViewById(R.id.greenTv);
        blueLabel = (TextView) findViewById(R.id.blueTv);
        colorText = (TextView) findViewById(R.id.colorTv);

        redSeekBar = (SeekBar) findViewById(R.id.redSeekBar);
        greenSeekBar = (SeekBar) findViewById(R.id.greenSeekBar);
        blueSeekBar = (SeekBar) findViewById(R.id.blueSeekBar);

        colorNames = getResources().getStringArray(R.array.color_names);

        // Called before the slider listeners are attached, so setProgress here fires no listener
        // and the explicit updateColorDisplay at the end of loadSavedColor paints the first frame.
        loadSavedColor();

        // SRC_IN keeps each drawable's shape and replaces its pixels with the channel's pure
        // color, for both track and thumb.
        redSeekBar.getProgressDrawable().setColorFilter(Color.rgb(255, 0, 0), PorterDuff.Mode.SRC_IN);
        greenSeekBar.getProgressDrawable().setColorFilter(Color.rgb(0, 255, 0), PorterDuff.Mode.SRC_IN);
        blueSeekBar.getProgressDrawable().setColorFilter(Color.rgb(0, 0, 255), PorterDuff.Mode.SRC_IN);
        redSeekBar.getThumb().setColorFilter(Color.rgb(255, 0, 0), PorterDuff.Mode.SRC_IN);
        greenSeekBar.getThumb().setColorFilter(Color.rgb(0, 255, 0), PorterDuff.Mode.SRC_IN);
        blueSeekBar.getThumb().setColorFilter(Color.rgb(0, 0, 255), PorterDuff.Mode.SRC_IN);

        rootView.setOnTouchListener(this);

        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                red = progress;
                redLabel.setText("R = " + String.valueOf(red));
                updateColorDisplay();
                // Each change is saved right away, under the same key loadSavedColor reads.
                PrefsHelper.saveInt("red_rgb_mixer", red, getApplicationContext());
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                green = progress;
                greenLabel.setText("G = " + String.valueOf(green));
                updateColorDisplay();
                PrefsHelper.saveInt("green_rgb_mixer", green, getApplicationContext());
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blue = progress;
                blueLabel.setText("B = " + String.valueOf(blue));
                updateColorDisplay();
                PrefsHelper.saveInt("blue_rgb_mixer", blue, getApplicationContext());
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        // Stops the chain by not re-posting itself; it runs again only when onResume calls
        // scheduleColorCycle.
        colorCycleTask = new Runnable() {
            @Override
            public void run() {
                // Stop the loop once the activity can no longer be updated
                if (ActivityUtils.isActivityGone(RgbMixerMainActivity.this))
                    return;
                // Stop the loop if the app is in the background
                if (!resumed)
                    return;

                // Linear interpolation with integer math: in segment 0 at step 25, red is 148 +
                // (75 - 148) * 25 / 50 = 148 - 36 = 112, because Java division truncates -36.5
                // toward zero, and blue is 211 - 40 = 171.
                redValue = redStops[segmentIndex]
                        + (redStops[segmentIndex + 1] - redStops[segmentIndex]) * stepIndex / stepsPerSegment;
                greenValue = greenStops[segmentIndex]
                        + (greenStops[segmentIndex + 1] - greenStops[segmentIndex]) * stepIndex / stepsPerSegment;
                blueValue = blueStops[segmentIndex]
                        + (blueStops[segmentIndex + 1] - blueStops[segmentIndex]) * stepIndex / stepsPerSegment;

                redLabel.setTextColor(Color.rgb(redValue, greenValue, blueValue));
                greenLabel.setTextColor(Color.rgb(redValue, greenValue, blueValue));
                blueLabel.setTextColor(Color.rgb(redValue, greenValue, blueValue));

                if (stepIndex == stepsPerSegment) {
                    // segmentIndex stays in 0..6, so segmentIndex + 1 never goes past index 7 of
                    // the eight-entry stop arrays.
                    if (segmentIndex < lastSegment - 1) {
                        segmentIndex++;
                    } else {
                        segmentIndex = 0;
                    }
                    stepIndex = 1;
                } else {
                    stepIndex++;
                }

                scheduleColorCycle();
            }
        };
    }

    @Override
    protected void onPause() {
        // The flag covers a post that is already running or queued when removeCallbacks is called;
        // run() checks it and stops without re-posting.
        resumed = false;
        if (colorCycleTask != null)
            ImageViewerApp.getInstance().mainHandler.removeCallbacks(colorCycleTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Reloads the stored channels so the sliders and labels match what is saved when the
        // activity returns.
        loadSavedColor();
        scheduleColorCycle();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The DOWN position is kept in fields because the UP event needs it to tell a tap from a
        // swipe.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            endX = event.getX();
            endY = event.getY();

            // A tap is a release within 10 px of the press on both axes; a second tap while
            // tapPending is still set opens the fullscreen view.
            if (Math.abs(startY - endY) < 10 && Math.abs(startX - endX) < 10) {
                if (tapPending) {
                    startActivity(
                            new Intent(getApplicationContext(), org.dalvero.rgbmixer.RgbMixerFullscreenActivity.class));
                } else {
                    tapPending = true;
                    // Clears tapPending after 500 ms, so two taps count as a double tap only when
                    // they fall inside that window.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tapPending = false;
                        }
                    }, 500);
                }
            }

            // Runs for every ACTION_UP except taps. handleSwipe ignores mostly horizontal
            // movement.
            if (Math.abs(startY - endY) >= 10 || Math.abs(startX - endX) >= 10)
                handleSwipe();
        }
        // Consuming every event, ACTION_DOWN included, is what makes the view deliver the later
        // ACTION_UP to this listener.
        return true;
    }

    private void scheduleColorCycle() {
        if (colorCycleTask != null) {
            // Removing any pending copy first keeps a single chain, even when onResume runs again
            // while a post is still queued.
            ImageViewerApp.getInstance().mainHandler.removeCallbacks(colorCycleTask);
            ImageViewerApp.getInstance().mainHandler.postDelayed(colorCycleTask, frameDelay);
        }
    }

    /**
     * Multiplies each channel by factor and caps the result at 255, keeping alpha; with 0.9, a
     * channel of 200 becomes 180.
     */
    private int scaleColor(int color, float factor) {
        int alpha = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(alpha, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    private void updateColorDisplay() {
        int color = Color.rgb(red, green, blue);

        rootView.setBackgroundColor(color);

        if (isLightColor(color)) {
            colorText.setTextColor(Color.BLACK);
        } else {
            colorText.setTextColor(Color.WHITE);
        }

        // Created once on first use, then only updated with setColor on later redraws.
        if (colorLookup == null) {
            colorLookup = new ColorTracker(color);
        } else {
            colorLookup.setColor(color);
        }

        String closestName = "";
        final int idx = colorLookup.getClosestIndex();
        try {
            // Guards against an index outside the names array; when it falls outside, the label
            // shows only the hex code.
            if (idx >= 0 && idx < colorNames.length) {
                closestName = colorNames[idx];
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }

        // Masking with 0xFFFFFF drops the alpha byte, and %06X zero-pads to six uppercase digits,
        // so rgb(255, 128, 0) gives #FF8000.
        String hexCode = String.format("#%06X", 0xFFFFFF & color);
        StringBuilder sb = new StringBuilder(hexCode);
        int nameStartIdx = -1;
        int nameEndIdx = -1;
        if (StringUtils.isNotEmpty(closestName)) {
            // The +2 skips the space and the opening parenthesis so the span covers the name but
            // not the parentheses. With a 7-char hex code the name starts at 9.
            nameStartIdx = sb.length() + 2;
            nameEndIdx = nameStartIdx + closestName.length();
            sb.append(" (" + closestName + ")");
        }
        SpannableStringBuilder sbr = new SpannableStringBuilder(sb.toString());
        // The indices stay at -1 unless a name was appended, so the span is applied only when
        // there is a name.
        if (nameStartIdx > 0 && nameEndIdx > 0) {
            // set smaller text size for the color name
            sbr.setSpan(new AbsoluteSizeSpan((int) DensityUtil.spToPx(12)), nameStartIdx, nameEndIdx,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        colorText.setText(sbr);

        // Gives the slider panel a shade 10% darker than the main background.
        int colorB = scaleColor(color, 0.9f);
        seekBarContainer.setBackgroundColor(colorB);
    }

    private boolean isLightColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Weighted brightness, where green counts most: pure red gives 255 * 299 / 1000 = 76, so
        // it gets white text, and pure green gives 149, so it gets black text.
        int brightness = (r * 299 + g * 587 + b * 114) / 1000;
        return brightness >= 128;
    }

    private void loadSavedColor() {
        red = PrefsHelper.loadInt("red_rgb_mixer", getApplicationContext());
        green = PrefsHelper.loadInt("green_rgb_mixer", getApplicationContext());
        blue = PrefsHelper.loadInt("blue_rgb_mixer", getApplicationContext());
        redLabel.setText("R = " + String.valueOf(red));
        greenLabel.setText("G = " + String.valueOf(green));
        blueLabel.setText("B = " + String.valueOf(blue));
        // When the listeners are attached, as in onResume, setProgress can fire them; they then
        // save back the same values that were just loaded.
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        updateColorDisplay();
    }

    private void handleSwipe() {
        // Mostly horizontal or diagonal-equal movement is ignored; only a swipe whose vertical
        // distance is larger goes on.
        if (!(Math.abs(startY - endY) > Math.abs(startX - endX))) {
            return;
        }

        // Ignores swipes while an animation is running; animateScroll's end action clears the flag
        // again.
        if (scrolling) {
            return;
        }

        scrolling = true;

        // The slide distance is 60% of the screen height minus DensityUtil.dpToPx(this, 40); with
        // a 2000 px screen and 120 returned, that gives 1080 px.
        float maxDistance = screenHeight * 0.6f - DensityUtil.dpToPx(this, 40);

        final float start = startY;
        final float end = endY;

        // A downward swipe moves the panel down only while scrolledUp is false, and an upward
        // swipe moves it back only while scrolledUp is true, so the panel has just two resting
        // positions.
        if (start < end && !scrolledUp) {
            animateScroll(maxDistance);
            scrolledUp = true;
        } else if (start > end && scrolledUp) {
            animateScroll(-maxDistance);
            scrolledUp = false;
        } else {
            // No move is started on this path, so the flag is reset here; otherwise later swipes
            // would be blocked.
            scrolling = false;
        }
    }

    private void animateScroll(float deltaY) {
        // yBy moves the panel relative to where it is now, so the two opposite calls from
        // handleSwipe cancel each other out.
        seekBarContainer.animate().setInterpolator(new AccelerateDecelerateInterpolator()).yBy(deltaY)
                .setDuration(animDuration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        scrolling = false;
                    }
                }).start();
    }

}
