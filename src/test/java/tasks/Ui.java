package tasks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What the job tests of the SMB, root and search screens share: waits, long presses, and the host's switch for embedded activities. */
public final class Ui {
    private Ui() {
    }

    /**
     * Lets an ActivityGroup start its embedded activities under Robolectric: SDK 35 asks the
     * package manager about an SDK sandbox on each embedded start, which Robolectric does not answer,
     * unless the sandbox-activity flag is off.
     */
    public static void allowEmbeddedActivities() throws Exception {
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
        Object fake = Class.forName("com.android.sdksandbox.flags.FakeFeatureFlagsImpl")
                .getConstructor(Class.forName("com.android.sdksandbox.flags.FeatureFlags"))
                .newInstance(Class.forName("com.android.sdksandbox.flags.FeatureFlagsImpl").getConstructor().newInstance());
        fake.getClass().getMethod("setFlag", String.class, boolean.class)
                .invoke(fake, ReflectionHelpers.getStaticField(flags, "FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT"), false);
        ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", fake);
    }

    /** Runs the main looper until the condition holds (background tasks go on meanwhile); fails after 30 s. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A finger held on a list row until the long press fires. */
    public static void longPress(ListView list, int position) {
        list.setSelectionFromTop(position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        long up = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
