/*
 * Holds the data for one entry of a list: its label, an order value, two icons, and optionally a
 * path and a summary.
 */
package app.dialog;

import android.graphics.drawable.BitmapDrawable;

/**
 * list item data.
 */
public class ListItem {
    public int order;
    public CharSequence label;
    public String path;
    public String summary;
    public BitmapDrawable icon;
    public BitmapDrawable selectedIcon;

    /**
     * Leaves path and summary null; use the other constructor when they are needed.
     */
    public ListItem(CharSequence label, int order, BitmapDrawable icon, BitmapDrawable selectedIcon) {
        this.label = label;
        this.order = order;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
    }

    public ListItem(int order, CharSequence label, String path, String summary, BitmapDrawable icon, BitmapDrawable selectedIcon) {
        this.order = order;
        this.label = label;
        this.path = path;
        this.summary = summary;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
    }
}
