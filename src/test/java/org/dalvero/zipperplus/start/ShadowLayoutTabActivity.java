package org.dalvero.zipperplus.start;

import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host gap of Robolectric: its TabActivity shadow answers getTabHost() with a new, empty TabHost of
 * its own, so a TabActivity whose layout holds the tab host (the FTP client's settings tabs) finds no
 * TabWidget in it. The tab host of the activity's content is answered, as Android does.
 */
@Implements(TabActivity.class)
public class ShadowLayoutTabActivity extends ShadowActivityGroup {
    @Implementation
    protected TabHost getTabHost() {
        ReflectionHelpers.callInstanceMethod(realActivity, "ensureTabHost");
        return ReflectionHelpers.getField(realActivity, "mTabHost");
    }

    @Implementation
    protected TabWidget getTabWidget() {
        return getTabHost().getTabWidget();
    }
}
