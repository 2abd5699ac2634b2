package org.dalvero.zipperplus.start;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host gap of Robolectric: its Activity shadow answers getParent() from a field of its own, so an
 * activity embedded by an ActivityGroup (the browser's tab host, LocalActivityManager) never sees the
 * parent that Android's attach() gave it. The parent attach() set is answered when none was set here.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }
}
