package model;

import org.json.JSONObject;

/**
 * One tool of the accessory list: its id, whether the drawer shows it, its icon, its label and
 * the activity it opens. The saved order ("pref_accessory_orders") stores id and visible.
 */
public class AccessoryItem {
	public int id;
	public boolean visible;
	public int iconResId;
	public String title;
	public String className;

	public AccessoryItem(int id, boolean visible, int iconResId, String title, String className) {
		this.id = id;
		this.visible = visible;
		this.iconResId = iconResId;
		this.title = title;
		this.className = className;
	}

	/** Takes the saved visibility; an entry without "visible" keeps the current one. */
	public void loadFromJson(JSONObject json) {
		visible = json.optBoolean("visible", visible);
	}
}
