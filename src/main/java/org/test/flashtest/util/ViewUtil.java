/*
 * Builds themed drawables and applies touch feedback to views. The popup, spinner and dialog
 * backgrounds all pass through buildBackground. That method first lets adjustForTheme swap a
 * GradientDrawable whose lightness disagrees with the theme, then gives a copy a 1dp grey stroke
 * and 4dp corners; the popup and spinner getters wrap the result in an InsetDrawable.
 * sendMenuKeyWorkaround reaches an AppCompat window through reflection to dispatch a synthetic
 * MENU key, bracketed by forceSmallScreenLayout and a delayed setScreenLayout. The remaining
 * methods set selectors, ripple backgrounds and foregrounds, or build a state list of colors.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;

import androidx.appcompat.R;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.test.flashtest.ImageViewerApp;
import app.file.DocumentFileUtils;

public abstract class ViewUtil {

    private static final AtomicInteger idGenerator = new AtomicInteger(1);

    /**
     * These are the fills adjustForTheme uses when the Activity's decor background is not a
     * ColorDrawable: darkColor for a dark theme, lightColor for a light one.
     */
    static int darkColor = 0xFF424242;
    static int lightColor = 0xFFFAFAFA;

    /**
     * Returns the drawable unchanged below Android N, since GradientDrawable.getColor needs API
     * 24, and also when its color's darkness already matches the theme. On a mismatch, only an
     * Activity context gets a replacement: the decor's ColorDrawable color and alpha, or else
     * darkColor or lightColor. Example: a white 0xFFFFFFFF fill under a dark theme gives isDarkBG
     * false and isDarkTheme true, so it is replaced. Any exception leaves the original drawable.
     */
    public static Drawable adjustForTheme(Context context, GradientDrawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return drawable;
        try {
            Context parent = null;
            if (context instanceof Activity) {
                parent = context;
            } else if (context instanceof ContextWrapper) {
                parent = context;
            }
            boolean isDarkBG = isDarkColor(drawable.getColor().getDefaultColor());
            boolean isDarkTheme = !ThemeUtils.isLightTheme(context);
            if (isDarkBG != isDarkTheme) {
                try {
                    if (context instanceof Activity) {
                        Window window = ((Activity) parent).getWindow();
                        View view = window.getDecorView();
                        Drawable l = view.getBackground();
                        if (l instanceof ColorDrawable) {
                            ColorDrawable cd = (ColorDrawable) l;
                            GradientDrawable ngd = new GradientDrawable();
                            ngd.setAlpha(cd.getAlpha());
                            ngd.setColor(cd.getColor());
                            drawable = ngd;
                        } else {
                            GradientDrawable gd = new GradientDrawable();
                            gd.setColor(isDarkTheme ? darkColor : lightColor);
                            drawable = gd;
                        }
                    }
                } catch (Exception ignore) {
                    AppLog.logThrowable(ignore);
                }
            }
        } catch (Exception ignore) {
            AppLog.logThrowable(ignore);
        }
        return drawable;
    }

    public static int newViewId() {
        return View.generateViewId();
    }

    /**
     * Reads entry 0 of the PopupWindow styleable under listPopupWindowStyle and handles only a
     * GradientDrawable; any other drawable, or none, yields null. The result is themed, stroked
     * and rounded by createPopupBackground, which runs the theme check again. It is then inset by
     * 20dp on the left and right and 25dp on the top and bottom, and the finally block recycles
     * the array on both paths.
     */
    public static Drawable getPopupBackground(final Context ctx) {
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                ctx, null, R.styleable.PopupWindow, org.dalvero.zipperplus.R.attr.listPopupWindowStyle, 0);
        try {
            Drawable background = a.getDrawable(0);
            if (background != null && background instanceof GradientDrawable) {
                background = DocumentFileUtils.isAtLeastNougat() ? ViewUtil.adjustForTheme(ctx, (GradientDrawable) background) : background;
                background = ViewUtil.createPopupBackground(ctx, background);
                int dp20 = (int) DensityUtil.dpToPx(20);
                int dp25 = (int) DensityUtil.dpToPx(25);
                return new InsetDrawable(background, dp20, dp25, dp20, dp25);
            }
        } finally {
            a.recycle();
        }
        return null;
    }

    public static Drawable createPopupBackground(final Context ctx, Drawable bkg) {
        return buildBackground(ctx, bkg, 0xFFAAAAAA);
    }

    /**
     * Background of the round-corner dialogs and message panels: the theme's colorBackground
     * with the same 1dp grey border and 4dp corners.
     */
    public static Drawable getDialogBackground(final Context ctx) {
        return buildBackground(ctx, null, 0xFFAAAAAA);
    }

    /**
     * bkg must be null or a GradientDrawable, since a non-null value is cast. With no bkg, a
     * two-stop gradient of the theme's colorBackground is built, falling back to transparent
     * 0x00FFFFFF when that attribute is missing.
     */
    private static final Drawable buildBackground(final Context ctx, Drawable bkg, int strokeColor) {
        bkg = bkg != null && bkg instanceof GradientDrawable && DocumentFileUtils.isAtLeastNougat() ? ViewUtil.adjustForTheme(ctx, (GradientDrawable) bkg) : bkg;
        GradientDrawable bkgGradient = null;
        if (bkg == null) {
            final TypedArray arr = ctx.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            final int backgroundColor = arr.getColor(0, 0x00FFFFFF);
            arr.recycle();
            bkgGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor,
                    backgroundColor});
        }
        if (bkgGradient == null) {
            // Copying through the constant state and mutating the copy keeps the stroke and corner
            // changes from reaching other drawables that share that state.
            bkgGradient = (GradientDrawable) bkg.getConstantState().newDrawable().mutate();
        }
        bkgGradient.setStroke((int) DensityUtil.dpToPx(1), strokeColor);
        int radius = (int) DensityUtil.dpToPx(4);
        bkgGradient.setCornerRadii(new float[]{radius, radius, radius, radius,
                radius, radius, radius, radius});

        return bkgGradient;
    }

    /**
     * Follows the same steps as getPopupBackground, but reads entry 1 of the Spinner styleable
     * under spinnerStyle and insets by 5dp on every side.
     */
    public static Drawable spinnerBackground(final Context ctx) {
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                ctx, null, R.styleable.Spinner, org.dalvero.zipperplus.R.attr.spinnerStyle, 0);
        try {
            Drawable background = a.getDrawable(1);
            if (background != null && background instanceof GradientDrawable) {
                background = DocumentFileUtils.isAtLeastNougat() ? ViewUtil.adjustForTheme(ctx, (GradientDrawable) background) : background;
                background = ViewUtil.createPopupBackground(ctx, background);
                int dp5 = (int) DensityUtil.dpToPx(5);
                return new InsetDrawable(background, dp5, dp5, dp5, dp5);
            }
        } finally {
            a.recycle();
        }
        return null;
    }

    /**
     * Alpha is ignored, and the weights sum to 1, so darkness runs from 0 for white to 1 for
     * black. Example: darkColor 0x424242 has 66 in each channel, giving 1 - 66/255 ≈ 0.74, which
     * is dark. Mid grey 0x808080 gives ≈ 0.498, so it counts as light.
     */
    static boolean isDarkColor(int color) {
        // darkness derived from the perceived brightness of the color
        double darkness = 1
                - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color
                .blue(color)) / 255;
        return darkness >= 0.5;
    }

    /**
     * set list selector where the backward compatibility is allowed
     **/
    public static void setListSelector(AbsListView list, Context context) {
        try {
            TypedArray a = context
                    .obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
            int res = a.getResourceId(0, 0);
            list.setSelector(res);
            a.recycle();
        } catch (Exception e) {
            AppLog.logThrowable(e);

            // Falls back to the platform list selector when the theme attribute can't be resolved
            // or applied.
            try {
                list.setSelector(android.R.drawable.list_selector_background);
            } catch (Exception ee) {
                AppLog.logThrowable(ee);
            }
        }
    }

    /**
     * Reads AppCompatActivity's private mDelegate, finds a field named mWindow in the delegate's
     * class hierarchy, and sends that window's callback a MENU down event at now and an up event
     * 100 ms later. Reflection failures, including a null mWindow when the search finds nothing,
     * land in the outer catches, which also take Error, so they are only logged.
     */
    public static void sendMenuKeyWorkaround(final AppCompatActivity activity) {
        try {
            long now = SystemClock.uptimeMillis();
            // try to send a fake menu event, This will make the system believe the physical menu key
            // was hit and will open the overflow menu
            long upTime = now + 100;
            Field mDelegate = AppCompatActivity.class.getDeclaredField("mDelegate");
            mDelegate.setAccessible(true);

            Object appCompatDelegateImpl = mDelegate.get(activity);
            Class clazz = appCompatDelegateImpl.getClass();
            Field mWindow = null;
            // The loop stops once the current class's direct superclass has a simple name
            // containing Object, so that last class is not searched.
            while (clazz.getSuperclass() != null && !clazz.getSuperclass().getSimpleName().contains("Object")) {
                try {
                    mWindow = clazz.getDeclaredField("mWindow");
                    if (mWindow != null) {
                        break;
                    }
                } catch (NoSuchFieldException e) {
                    AppLog.logThrowable(e);
                }
                clazz = clazz.getSuperclass();
            }
            mWindow.setAccessible(true);
            Window window = (Window) mWindow.get(appCompatDelegateImpl);
            Window.Callback windowCallback = window.getCallback();
            // An XLARGE screen layout is lowered to LARGE around the dispatch. sl is -1 when
            // nothing was changed; otherwise the original value is written back one second later
            // on the main handler.
            final int sl = forceSmallScreenLayout(ImageViewerApp.instance);
            try {
                windowCallback.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
                windowCallback.dispatchKeyEvent(new KeyEvent(now, upTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            if (sl >= 0) {
                ImageViewerApp.instance.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setScreenLayout(ImageViewerApp.instance, sl);
                    }
                }, 1000);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (Error e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Changes the shared Configuration in place and returns the previous screenLayout, but only
     * when the size bits are XLARGE and the target SDK is at least 11; otherwise it returns -1 and
     * changes nothing. The whole field is set to SCREENLAYOUT_SIZE_LARGE, so its other bits stay
     * cleared until setScreenLayout writes back the returned value.
     */
    public static int forceSmallScreenLayout(Context context) {
        int layout = -1;
        try {
            Configuration config = context.getResources().getConfiguration();
            boolean isXLargeLayout = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
            boolean correctTarget = context.getApplicationInfo().targetSdkVersion >= 11;
            if (isXLargeLayout && correctTarget) {
                layout = config.screenLayout;
                config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
                return layout;
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        return layout;
    }

    public static void setScreenLayout(Context context, int screenLayout) {
        context.getResources().getConfiguration().screenLayout = screenLayout;
    }

    /**
     * From API 21 the borderless selectable background is used; older versions get the bordered
     * one through setSelectableBackgroundCompat.
     */
    public static void setSelectableBackground(View view, Context ctx) {
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                TypedArray outValue = ctx.obtainStyledAttributes(new int[]{R.attr.selectableItemBackgroundBorderless});
                int resource = outValue.getResourceId(0, 0);
                view.setBackgroundResource(resource);
                outValue.recycle();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else {
            setSelectableBackgroundCompat(view, ctx);
        }
    }

    public static void setSelectableBackgroundCompat(View view, Context ctx) {
        try {
            TypedArray outValue = ctx.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
            int resource = outValue.getResourceId(0, 0);
            view.setBackgroundResource(resource);
            outValue.recycle();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    /**
     * Does nothing below API 23, because View.setForeground is only available from that level.
     */
    public static void setSelectableForeground(View view, Context ctx) {
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                TypedArray outValue = ctx.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
                int resource = outValue.getResourceId(0, 0);
                Drawable bkg = ContextCompat.getDrawable(ctx, resource);
                view.setForeground(bkg);
                outValue.recycle();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }

    /**
     * StateListDrawable uses the first entry whose states all match, in the order added, so
     * pressed, focused and activated win over selected. For example, a view that is both selected
     * and focused shows onPressed. The empty state set goes last and matches every view, which
     * makes unpressed the default.
     */
    public static StateListDrawable createStateListDrawable(int unpressed, int onPressed, int selected) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(onPressed));
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(onPressed));
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(onPressed));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selected));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(unpressed));
        return stateListDrawable;
    }
}
