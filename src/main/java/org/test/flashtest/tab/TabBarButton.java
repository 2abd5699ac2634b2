/*
 * A radio button that hides the standard radio circle and draws its own StateListDrawable. That
 * drawable is built from resource icons or GradientBadgeDrawable badges, with one drawable for
 * normal states and one for pressed or checked states. onDraw draws it at the top, centre or
 * bottom, following the vertical gravity. A bitmap icon whose size differs from the view is drawn
 * scaled to the view's shorter side instead. Checking the button by tapping it only happens when
 * enableCheck is true.
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.filetree2.GradientBadgeDrawable;

import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.AppLog;

public class TabBarButton extends AppCompatRadioButton {

    /**
     * Null until setIcons or a setState overload runs. Until then onDraw draws only what the
     * superclass draws.
     */
    private StateListDrawable stateDrawable;
    /**
     * Used only for the scaled bitmap path in onDraw, with filtering so the resized icon is
     * smoothed.
     */
    private Paint paint;
    Context context;

    public TabBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.enableCheck = false;
        this.enabledAtStart = true;
        this.context = context;
        initPaint();
    }

    public TabBarButton(Context context) {
        super(context);
        this.enableCheck = false;
        this.enabledAtStart = true;
        this.context = context;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    /**
     * Builds the state list. StateListDrawable uses the first entry whose states all match, so
     * order matters: an unchecked button in an unfocused window always shows the normal drawable,
     * even while pressed.
     */
    @SuppressWarnings("deprecation")
    private void setStateDrawables(Drawable enablePressedDrawable, Drawable enableDrawable) {
        stateDrawable = new StateListDrawable();

        Drawable highlightDrawable = getResources().getDrawable(org.dalvero.zipperplus.R.drawable.tab_bottom_bar_highlight);

        stateDrawable.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_window_focused}, enableDrawable);
        // Pressed shows the pressed drawable whether checked or not, and checked alone also shows
        // it.
        stateDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, enablePressedDrawable);
        stateDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, enablePressedDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused}, enablePressedDrawable);
        stateDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_focused}, enableDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, enablePressedDrawable);
        stateDrawable.addState(new int[]{-android.R.attr.state_checked}, enableDrawable);
        stateDrawable.addState(new int[]{}, highlightDrawable);

        // Removes the radio circle so only the drawable from onDraw shows.
        setButtonDrawable(android.R.color.transparent);
        setMinHeight(stateDrawable.getIntrinsicHeight());
    }

    /**
     * Draws the label and background through super, then the state drawable on top. The drawable's
     * state is refreshed from the view on every draw, so no explicit invalidation of the state
     * list is needed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stateDrawable != null) {
            int state[] = getDrawableState();
            stateDrawable.setState(state);

            int buttonMarginTop = 0;

            int buttonHeight = stateDrawable.getIntrinsicHeight();

            int gravity = getGravity();
            // Only vertical gravity matters. For example, height 60 and icon height 40 give a top
            // of 10 when centred, 20 at the bottom and 0 otherwise.
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    buttonMarginTop = (getHeight() - buttonHeight) / 2;
                    break;
                case Gravity.BOTTOM:
                    buttonMarginTop = getHeight() - buttonHeight;
                    break;
            }

            Drawable currentDrawable = stateDrawable.getCurrent();
            boolean drawIcon = true;
            // Bitmap icons whose size differs from the button are scaled to its shorter side
            if (currentDrawable != null && currentDrawable instanceof BitmapDrawable) {
                try {
                    Bitmap originalBitmap = ((BitmapDrawable) currentDrawable).getBitmap();
                    if (originalBitmap != null && !originalBitmap.isRecycled()) {
                        int originalBitmapWidth = originalBitmap.getWidth();
                        int originalBitmapHeight = originalBitmap.getHeight();

                        int wid = getWidth();
                        int hig = getHeight();
                        // The scaled bitmap is drawn at 0,0 and ignores buttonMarginTop. A new
                        // bitmap is made on every draw while the sizes differ.
                        if (wid != originalBitmapWidth || hig != originalBitmapHeight) {
                            int squarLen = Math.min(wid, hig);
                            // The shorter side, for example 48 for a 120 by 48 view, is what
                            // BitmapUtils.scaleBitmap is asked for.
                            Bitmap clipBitmap = BitmapUtils.scaleBitmap(originalBitmap, squarLen);
                            if (clipBitmap != null) {
                                canvas.drawBitmap(clipBitmap, 0, 0, paint);
                                drawIcon = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (OutOfMemoryError err) {
                    AppLog.logThrowable(err);
                }
            }
            if (drawIcon) {
                // Fallback path: the drawable at its intrinsic size from the left edge, offset by
                // the gravity margin.
                stateDrawable.setBounds(0, buttonMarginTop, stateDrawable.getIntrinsicWidth(), buttonHeight + buttonMarginTop);
                stateDrawable.draw(canvas);
            }
        }
    }

    /**
     * The first argument is the pressed or checked icon and the second the normal one, the reverse
     * of the usual normal-then-pressed order.
     */
    public void setIcons(int enablePressedIconId, int enableIconId) {
        Resources res = getResources();
        Drawable enableDrawable = res.getDrawable(enableIconId);
        Drawable enablePressedDrawable = res.getDrawable(enablePressedIconId);
        setStateDrawables(enablePressedDrawable, enableDrawable);
    }

    public void setState(String label, int resId) {
        // The normal badge gets false and 0, and the pressed badge gets true and 3, as
        // GradientBadgeDrawable's last two arguments.
        GradientBadgeDrawable enableDrawable = new GradientBadgeDrawable(this.context, resId, label, false, 0);
        GradientBadgeDrawable enablePressedDrawable = new GradientBadgeDrawable(this.context, resId, label, true, 3);

        setStateDrawables(enablePressedDrawable, enableDrawable);
    }

    /**
     * Same as the two-argument overload, but the caller supplies the last argument:
     * go_stroke_color for the normal badge and go_text_color for the pressed badge.
     */
    public void setState(String label, int resId, int go_stroke_color, int go_text_color) {
        GradientBadgeDrawable enableDrawable = new GradientBadgeDrawable(this.context, resId, label, false, go_stroke_color);
        GradientBadgeDrawable enablePressedDrawable = new GradientBadgeDrawable(this.context, resId, label, true, go_text_color);

        setStateDrawables(enablePressedDrawable, enableDrawable);
    }

    /**
     * Loads both drawables from resources, pressed one first, like setIcons.
     */
    public void setState(String label, int enablePressedDrawableId, int drawbleId) {
        Resources res = getResources();

        Drawable enableDrawable = res.getDrawable(drawbleId);
        Drawable enablePressedDrawable = res.getDrawable(enablePressedDrawableId);

        setStateDrawables(enablePressedDrawable, enableDrawable);
    }

    private boolean enabledAtStart = true;
    boolean enableCheck = false;

    /**
     * False by default, so taps leave the checked state unchanged. setChecked still works from
     * code.
     */
    public void setEnableCheck(boolean enableCheck) {
        this.enableCheck = enableCheck;
    }

    /**
     * Called by the click handling. RadioButton's own toggle only checks an unchecked button, so
     * even when enabled a tap never unchecks it.
     */
    @Override
    public void toggle() {
        if (enableCheck)
            super.toggle();
    }
}
