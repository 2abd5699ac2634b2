/*
 * A WebView that takes part in nested scrolling as a child and can launch intent: and market:
 * links as Android activities. Single-finger touches become vertical nested-scroll calls through
 * NestedScrollingChildHelper. onTouchEvent offers each move to the scrolling parent before and
 * after the view's own scroll. It also tracks how far the view itself has shifted in the window,
 * so later events stay aligned. The popup flag is only stored and read back here.
 */
package org.test.flashtest.viewer.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import java.net.URISyntaxException;

import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

public class LocalWebView extends WebView implements NestedScrollingChild {
    /**
     * offsetInWindow and consumedScroll are output arrays that the helper fills again on each
     * dispatch; index 1 holds the vertical value.
     */
    private final int[] offsetInWindow = new int[2];
    private final int[] consumedScroll = new int[2];
    private int lastMotionY;
    /**
     * Total vertical distance the view has moved in the window during the current gesture. It is
     * reset on each ACTION_DOWN and added to the location of every event.
     */
    private int nestedScrollOffset;
    private NestedScrollingChildHelper nestedScrollingHelper;

    private boolean popupWindow;

    public LocalWebView(Context context) {
        this(context, null);
    }

    public LocalWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    /**
     * The helper must exist before setNestedScrollingEnabled is called, since every
     * nested-scrolling override below delegates to it.
     */
    public LocalWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public boolean isPopupWindow() {
        return popupWindow;
    }

    public void setPopupWindow(boolean popupWindow) {
        this.popupWindow = popupWindow;
    }

    /**
     * Opens a fallback page. For one specific package name it views the browser_fallback_url
     * extra; for any other package it opens the store details page for that package. Returns false
     * when the intent or context is null, when the package is empty, or when the launch throws.
     */
    private boolean openFallback(Context ctx, WebView view, Intent intent) {
        boolean ret = false;
        if (intent == null) {
            return false;
        }
        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
        String pkgName = intent.getPackage();

        if ( ctx != null && !TextUtils.isEmpty(pkgName)) {
            Intent marketIntent = null;
            if (StringUtils.isNotEmpty("com.samsung.android.samsungpass")) {
                if (pkgName.equals("com.samsung.android.samsungpass")) {
                    marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                } else {
                    marketIntent = new Intent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
                }
            } else {
                marketIntent = new Intent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
            }

            try {
                ctx.startActivity(marketIntent);
                ret = true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        return ret;
    }

    /**
     * Returns false only for empty strings and for strings that do not start with intent: or
     * market: in any letter case, so callers can let the WebView load those normally. Every other
     * string returns true, even when parsing or launching fails, so the URL counts as handled
     * either way.
     */
    public boolean handleIntentUrl(Context ctx, String intentUrlString) {
        if (TextUtils.isEmpty(intentUrlString)) {
            return false;
        }

        if (!intentUrlString.toLowerCase().startsWith("intent:") && !intentUrlString.toLowerCase().startsWith("market:")) {
            return false;
        }

        Intent intent = null;
        try {
            intent = Intent.parseUri(intentUrlString, 0 );

            if (intent != null) {
                // Adding CATEGORY_BROWSABLE and clearing the component and selector restricts the
                // launch to activities that accept browsable intents, rather than one named
                // explicitly in the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                ctx.startActivity(intent);
                return true;
            }
        } catch (ActivityNotFoundException | URISyntaxException e) {
            AppLog.logThrowable(e);
            openFallback(ctx, this, intent);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return true;
    }


    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Copy of the event, used for ACTION_MOVE so that its location can be shifted by nested
        // offsets without changing the event passed in.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        final int actionMasked = MotionEventCompat.getActionMasked(event);

        boolean returnValue = false;

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            nestedScrollOffset = 0;
        }
        // Multi-touch gestures such as pinch zoom skip nested scrolling and go straight to the
        // WebView.
        if (event.getPointerCount() > 1) {
            return super.onTouchEvent(event);
        }

        // y is read before the offset is applied, so it stays in the view's own coordinates;
        // lastMotionY is kept in the same space.
        final int y = (int) event.getY();
        event.offsetLocation(0, nestedScrollOffset);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackedEvent.offsetLocation(0, nestedScrollOffset);
                // deltaY is positive when the finger moves up. For example, lastMotionY 500 and y
                // 480 give 20; if the parent pre-consumes 5, 15 remains for the WebView.
                int deltaY = lastMotionY - y;
                if (dispatchNestedPreScroll(0, deltaY,consumedScroll , offsetInWindow)) {
                    deltaY -= consumedScroll[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedScrollOffset += offsetInWindow[1];
                }

                // Subtracting the view's shift in the window keeps the next delta from counting
                // that movement as finger travel.
                lastMotionY = y- offsetInWindow[1];

                int oldY = getScrollY();
                // Scrolling stops at the top. For example, scrollY 0 and deltaY -20 give
                // newScrollY 0, dyConsumed 0 and dyUnconsumed -20, which is handed to the parent
                // in dispatchNestedScroll.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow)) {
                    lastMotionY -= offsetInWindow[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedScrollOffset += offsetInWindow[1];
                }
                returnValue = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
            // Ending the gesture stops the nested scroll, so the parent stops receiving deltas.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll();
    }
}
