package org.test.flashtest.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sizes in layouts built from code: dp scale with the screen density. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class DensityUtilTest {

    @Test
    public void dpScaleWithDensity() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(20f, DensityUtil.dpToPx(ctx, 10f), 0.001f);
        assertEquals(DensityUtil.dpToPx(ctx, 42f), DensityUtil.dipToPixel(ctx, 42f), 0.001f);
    }
}
