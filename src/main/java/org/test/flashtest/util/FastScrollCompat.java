/*
 * Uses reflection on private Android framework fields to restyle a list's fast-scroll thumb and
 * track images, widen the fast-scroll touch target, and replace a View's vertical scroll bar
 * thumb. The static block resolves three handles once, at class load: the View scroll-cache field,
 * its scroll bar field and the thumb setter. setVerticalScrollThumb relies on those cached handles
 * and on the verticalThumbSupported flag, while the two list methods look up their fields on every
 * call. Failures are logged and become a false return or a silent no-op instead of an exception.
 */
package org.test.flashtest.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class FastScrollCompat {
    static final String TAG = "s0";
    static Field scrollCacheField;
    static Field scrollBarField;
    static Method setVerticalThumbDrawableMethod;
    static Class scrollCacheClass;
    static Class scrollBarClass;
    /**
     * Set true only when the static block resolves all three reflective handles, and checked
     * before setVerticalScrollThumb uses them.
     */
    static boolean verticalThumbSupported;

    public static boolean setFastScrollThumbImages(AbsListView view, Drawable thumb, Drawable track) {
        if (view == null) return false;
        try {
            Field fastScrollField;
            try {
                // The private field name differs by SDK level: mFastScroll from Lollipop on, and
                // mFastScroller before it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fastScrollField = AbsListView.class.getDeclaredField("mFastScroll");
                } else {
                    fastScrollField = AbsListView.class.getDeclaredField("mFastScroller");
                }
            } catch (NoSuchFieldException e) {
                AppLog.logTrace(TAG, "FastScroll field not found");
                return false;
            }

            fastScrollField.setAccessible(true);
            Object fastScroll = fastScrollField.get(view);
            // A null field means the list has no fast scroller object yet, so there is nothing to
            // restyle.
            if (fastScroll == null) return false;

            Class fastScrollClass = fastScroll.getClass();

            if (thumb != null) {
                try {
                    Field thumbField = fastScrollClass.getDeclaredField("mThumbImage");
                    thumbField.setAccessible(true);
                    ImageView thumbImage = (ImageView) thumbField.get(fastScroll);
                    if (thumbImage != null) {
                        thumbImage.setImageDrawable(thumb);
                    }
                } catch (NoSuchFieldException e) {
                    AppLog.logTrace(TAG, "mThumbImage field not found");
                }
            }

            if (track != null) {
                try {
                    Field trackField = fastScrollClass.getDeclaredField("mTrackImage");
                    trackField.setAccessible(true);
                    ImageView trackImage = (ImageView) trackField.get(fastScroll);
                    if (trackImage != null) {
                        trackImage.setImageDrawable(track);
                    }
                } catch (NoSuchFieldException e) {
                    AppLog.logTrace(TAG, "mTrackImage field not found");
                }
            }
            // True means the fast scroller was reached. A missing thumb or track field is only
            // logged and does not change the result.
            return true;
        } catch (Exception e) {
            AppLog.logTrace(TAG, "setFastScrollThumbImage error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Sets the fast scroller's minimum touch target in pixels. It does nothing below Marshmallow,
     * when the list has no fast scroller, or when the field is absent or does not hold an int.
     */
    public static void setFastScrollMinimumTouchTarget(AbsListView view, int pixels) {
        if (view == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Field fastScrollField = AbsListView.class.getDeclaredField("mFastScroll");
                fastScrollField.setAccessible(true);

                Object fastScroll = fastScrollField.get(view);
                if (fastScroll == null) return;

                Class fastScrollClass = fastScroll.getClass();

                try {
                    Field mMinimumTouchTargetField = fastScrollClass.getDeclaredField("mMinimumTouchTarget");
                    mMinimumTouchTargetField.setAccessible(true);
                    // Reading an int field by reflection boxes it as an Integer, so the write
                    // happens only when the field has the expected type.
                    if (mMinimumTouchTargetField.get(fastScroll) instanceof Integer) {
                        mMinimumTouchTargetField.set(fastScroll, pixels);
                    }
                } catch (NoSuchFieldException e) {
                    AppLog.logTrace(TAG, "mMinimumTouchTarget field not found");
                }
            } catch (NoSuchFieldException e) {
                AppLog.logTrace(TAG, "mFastScroll field not found");
            } catch (Exception e) {
                AppLog.logTrace(TAG, "setMinimumTouchTarget error: " + e.getMessage());
            }
        }
    }

    public static boolean setVerticalScrollThumb(View view, Drawable thumb) {
        // Returns false without any reflection when the static block could not resolve the
        // handles, for example when the setter is absent on this Android version.
        if (!verticalThumbSupported) return false;
        if (view == null || thumb == null) return false;
        try {
            // Walks from the View to its scroll cache and then to its scroll bar. If either link
            // is null, nothing is changed and false is returned.
            Object scrollCache = scrollCacheField.get(view);
            if (scrollCache == null) return false;
            Object scrollBar = scrollBarField.get(scrollCache);
            if (scrollBar == null) return false;
            setVerticalThumbDrawableMethod.invoke(scrollBar, thumb);
            return true;
        } catch (Exception e) {
            AppLog.logTrace(TAG, "setVerticalThumb error: " + e.getMessage());
        }
        return false;
    }

    // Resolve the hidden View scroll bar internals once via reflection
    static {
        try {
            scrollCacheField = View.class.getDeclaredField("mScrollCache");
            scrollCacheField.setAccessible(true);
        } catch (Exception e) {
            AppLog.logTrace(TAG, "mScrollCache field not found");
        }
        try {
            // Each step uses the handle found by the step before it. If an earlier lookup failed,
            // the exception raised here is caught and logged, and the later handles stay null.
            scrollCacheClass = scrollCacheField.getType();
            scrollBarField = scrollCacheClass.getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);
        } catch (Exception e) {
            AppLog.logTrace(TAG, "scrollBar field not found");
        }
        try {
            scrollBarClass = scrollBarField.getType();
            setVerticalThumbDrawableMethod = scrollBarClass.getDeclaredMethod("setVerticalThumbDrawable", Drawable.class);
            setVerticalThumbDrawableMethod.setAccessible(true);
            // Reached only after all three lookups succeed, because any earlier failure throws
            // before this line.
            verticalThumbSupported = true;
        } catch (NoSuchMethodException e) {
            AppLog.logTrace(TAG, "setVerticalThumbDrawable method not available on this Android version");
        } catch (Exception e) {
            AppLog.logTrace(TAG, "reflection initialization error: " + e.getMessage());
        }
    }
}
