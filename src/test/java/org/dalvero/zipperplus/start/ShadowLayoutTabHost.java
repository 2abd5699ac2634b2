package org.dalvero.zipperplus.start;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host gap of Robolectric: its TabHost and TabSpec shadows keep tabs in a list of their own and never
 * start a tab's activity or show its view. Android's own TabHost runs instead, with the tab widget
 * and content of the layout and LocalActivityManager starting each tab's activity.
 */
@Implements(TabHost.class)
public class ShadowLayoutTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class ShadowLayoutTabSpec {
    }
}
