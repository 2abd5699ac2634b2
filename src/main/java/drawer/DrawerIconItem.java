package drawer;

import android.graphics.drawable.Drawable;

/**
 * An entry of the start page's drawer and QuickAction menus: id, title and icon, plus what a
 * favourite entry opens (its folder and kind: 1 photo, 2 music, 4 other storage, 5 edit).
 */
public class DrawerIconItem {
    private final int id;
    private final String title;
    private final Drawable icon;
    private boolean enabled = false;
    private String path;
    private int iconType = 0;
    private boolean accessoryIcon = false;

    public DrawerIconItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public int getActionId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIconType() {
        return iconType;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    /** Marks the tool-list entries (accessories), as opposed to folders. */
    public void setAccessoryIcon(boolean accessoryIcon) {
        this.accessoryIcon = accessoryIcon;
    }
}
