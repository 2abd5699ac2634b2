/*
 * Builds the ordered list of accessory entries that are shown as drawer icons. A fixed catalogue
 * of items is registered by numeric id. A JSON order string, read from preferences or taken from a
 * built-in default, then decides which registered items come first and with what visibility. Every
 * registered id the JSON omits is appended afterwards in catalogue order. startLoading stores the
 * callback and runs an AccessoryLoadTask: its background step calls loadAccessoryOrder and turns
 * each visible item into a DrawerIconItem, and its post-execute step passes that icon list to the
 * callback. The activity is held only through a weak reference, and each step returns early once
 * the activity is gone or finishing.
 */
package app.accessory;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvanix.TransportMainActivity;

import fc.app.FolderCompareWrapperAct;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dranoto.activity.GifChooserActivity;

import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.smb.SmbSelectAccountAct;
import org.test.flashtest.calc.CalcMain;
import org.test.flashtest.compass.CompassActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.level.LevelActivity;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.quickshortcut.PermissionMgrShortCutAct;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.SDCardOptimizerAct;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.unitconverter.ConverterMainActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;

import app.callback.ResultCallback;
import drawer.DrawerIconItem;
import model.AccessoryItem;
import app.settings.AppPrefs;

public class AccessoryListLoader {
	/**
	 * Weak, so the loader does not keep the activity alive; every use re-reads it and checks for
	 * null or finishing first.
	 */
	private WeakReference activityRef;
	private AccessoryLoadTask loadTask;
	/**
	 * Set by startLoading before the task starts and read only in onPostExecute, so it is always
	 * the most recently passed callback.
	 */
	private ResultCallback callback;

	public AccessoryListLoader(Activity act) {
		activityRef = new WeakReference(act);
	}

	/**
	 * One-shot loader: items receives the ordered AccessoryItems, and icons receives the
	 * DrawerIconItems built from the visible ones.
	 */
	class AccessoryLoadTask extends CommonTask<Void, Void, Void> {
		/**
		 * Set once onPostExecute has run, so isRunning turns false after delivery as well as after
		 * cancellation.
		 */
		private boolean stopped = false;
		private ArrayList items = new ArrayList();
		private List icons = new ArrayList();

		public AccessoryLoadTask() {
		}

		private boolean isStopped() {
			return this.stopped || isCancelled();
		}

		public boolean isRunning() {
			return !isStopped();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isStopped()) return;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			if (isStopped()) return null;
			try {
				// If the activity is gone, items and icons stay empty, and onPostExecute still
				// passes the empty icon list to the callback unless the task was stopped.
				if (activityRef.get() == null || ((Activity)activityRef.get()).isFinishing()) return null;

				loadAccessoryOrder(items);

				// set accessory icon list
				for (int i = 0; i < items.size(); ++i) {
					AccessoryItem item = (AccessoryItem) items.get(i);
					// Only items whose visible flag is set get an icon; invisible items stay in
					// items but produce no drawer entry.
					if (item.visible) {
						DrawerIconItem menu = new DrawerIconItem(item.id, item.title, ((Activity) activityRef.get()).getResources().getDrawable(item.iconResId));
						menu.setAccessoryIcon(true);
						icons.add(menu);
					}
				}
			} catch (Exception e) {
				// A failure part way, such as a missing drawable, is logged, and the icons built
				// up to that point are still delivered.
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// A cancelled or already stopped task skips the callback and only marks itself
			// stopped.
			if (isStopped()) {
				this.stopped = true;
				return;
			}
			callback.accept(icons);
			stopped = true;
		}
	}

	/**
	 * Appends to the caller's list without clearing it, using the order stored under this fixed
	 * preference key.
	 */
	public void loadAccessoryOrder(ArrayList items) {
		loadItemsFromPrefs(items, "pref_accessory_orders");
	}

	/**
	 * Result order is first the JSON entries whose id is registered, in JSON order, then the
	 * remaining registered ids in addDefaultItems order. Example with the default string: ids 11,
	 * 15, 17 and onward to 12 come first, then id 28, which is registered but absent from the
	 * string, is appended last.
	 */
	public void loadItemsFromPrefs(ArrayList items, String prefKey) {
		SparseArray itemSparseArray = new SparseArray();
		ArrayList defAccs = new ArrayList();
		try {
			// Returns with items unchanged when there is no usable activity.
			if (activityRef.get() == null || ((Activity) activityRef.get()).isFinishing()) return;
			addDefaultItems((Activity) activityRef.get(), itemSparseArray, defAccs);

			AccessoryItem item;
			String prefs_value = AppPrefs.getStringPrefOr((Context) activityRef.get(), prefKey, "");
			if (TextUtils.isEmpty(prefs_value)) {
				// Uses the default order that begins with id 39 only when addDefaultItems
				// registered 39; otherwise it uses the same order without that entry.
				if (itemSparseArray.indexOfKey(39) >= 0) {
					prefs_value = "{\"list\":[{\"visible\":true,\"id\":39},{\"visible\":true,\"id\":11},{\"visible\":true,\"id\":15},{\"visible\":true,\"id\":17},{\"visible\":true,\"id\":20},{\"visible\":true,\"id\":18},{\"visible\":true,\"id\":38},{\"visible\":true,\"id\":19},{\"visible\":true,\"id\":26},{\"visible\":true,\"id\":24},{\"visible\":true,\"id\":16},{\"visible\":false,\"id\":14},{\"visible\":true,\"id\":21},{\"visible\":true,\"id\":22},{\"visible\":true,\"id\":30},{\"visible\":true,\"id\":23},{\"visible\":false,\"id\":27},{\"visible\":true,\"id\":33},{\"visible\":true,\"id\":34},{\"visible\":true,\"id\":35},{\"visible\":true,\"id\":36},{\"visible\":true,\"id\":12}]}";
				} else {
					prefs_value = "{\"list\":[{\"visible\":true,\"id\":11},{\"visible\":true,\"id\":15},{\"visible\":true,\"id\":17},{\"visible\":true,\"id\":20},{\"visible\":true,\"id\":18},{\"visible\":true,\"id\":38},{\"visible\":true,\"id\":19},{\"visible\":true,\"id\":26},{\"visible\":true,\"id\":24},{\"visible\":true,\"id\":16},{\"visible\":false,\"id\":14},{\"visible\":true,\"id\":21},{\"visible\":true,\"id\":22},{\"visible\":true,\"id\":30},{\"visible\":true,\"id\":23},{\"visible\":false,\"id\":27},{\"visible\":true,\"id\":33},{\"visible\":true,\"id\":34},{\"visible\":true,\"id\":35},{\"visible\":true,\"id\":36},{\"visible\":true,\"id\":12}]}";
				}
			}

			// make sure that the not used items are not included on items list
			if (StringUtils.isNotEmpty(prefs_value)) {
				try {
					// Ids in the JSON that are not registered are skipped, so stored entries for
					// unavailable items drop out. A malformed string is logged, and only the
					// entries read before the error are kept.
					JSONArray array = new JSONObject(prefs_value).optJSONArray("list");
					int j;
					for (j = 0; j < array.length(); ++j) {
						JSONObject json_item = array.getJSONObject(j);
						// A missing id reads as 0, which is never registered, so that entry is
						// skipped.
						int menu_id = json_item.optInt("id");
						item = (AccessoryItem) itemSparseArray.get(menu_id);
						if (item != null) {
							item.loadFromJson(json_item);
							items.add(item);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
			// Appends each registered id the JSON did not place, found by scanning items for a
			// matching id, so already ordered items keep their positions.
			for (int i = 0; i < defAccs.size(); ++i) {
				item = (AccessoryItem) itemSparseArray.get(((Integer) defAccs.get(i)).intValue());
				boolean duplicated = false;
				Iterator it = items.iterator();
				while (it.hasNext()) {
					AccessoryItem l_dmi = (AccessoryItem) it.next();
					if (item.id == l_dmi.id) {
						duplicated = true;
						break;
					}
				}
				if (!duplicated) {
					items.add(item);
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * True from startLoading until the task delivers its result or is cancelled.
	 */
	public boolean isTaskRunning() {
		return loadTask != null && loadTask.isRunning();
	}

	/**
	 * Each call replaces the stored callback and starts a new task; an earlier task still running
	 * will deliver to this new callback.
	 */
	public void startLoading(ResultCallback callback) {
		this.callback = callback;
		loadTask = new AccessoryLoadTask();
		loadTask.startTask((Void) null);
	}

	/**
	 * Registers the catalogue: each id maps to its item in itemSparseArray and is appended to
	 * defAccs, whose order becomes the fallback order for ids the stored JSON omits. Id 39 is
	 * registered only when the given package is installed.
	 */
	private void addDefaultItems(Activity act, SparseArray itemSparseArray, ArrayList defAccs) {
		// Clears any earlier registrations so that reloading does not mix in stale entries.
		itemSparseArray.clear();

		if (FileIntentUtils.isPackageInstalled("com.mojang.minecraftpe", act.getPackageManager())) {
			itemSparseArray.put(39, new AccessoryItem(39, true, R.drawable.ic_minecraft_logo_96, act.getString(R.string.minecraft_util), MineCraftUtilMainActivity.class.getName()));
			defAccs.add(39);
		}
		itemSparseArray.put(11, new AccessoryItem(11, true, R.drawable.ic_calendar_96, act.getString(R.string.fun_photo_calendar), PhotoAlbumTabActivity.class.getName()));
		defAccs.add(11);
		itemSparseArray.put(15, new AccessoryItem(15, true, R.drawable.ic_resize_96, act.getString(R.string.fun_image_resize), ImagePreViewActivity.class.getName()));
		defAccs.add(15);
		itemSparseArray.put(17, new AccessoryItem(17, true, R.drawable.ic_comic_96, act.getString(R.string.fun_comic_viewer), ComicViewerFastActivity.class.getName()));
		defAccs.add(17);
		itemSparseArray.put(20, new AccessoryItem(20, true, R.drawable.ic_book_96, act.getString(R.string.text_viewer), ActText.class.getName()));
		defAccs.add(20);
		itemSparseArray.put(18, new AccessoryItem(18, true, R.drawable.ic_inspect_puzzle_96, act.getString(R.string.fun_media_scanner), StartPageActivity.class.getName()));
		defAccs.add(18);
		itemSparseArray.put(38, new AccessoryItem(38, true, R.drawable.ic_micro_sd_96, act.getString(R.string.sdopt_sdcard_optimizer), SDCardOptimizerAct.class.getName()));
		defAccs.add(38);
		itemSparseArray.put(19, new AccessoryItem(19, true, R.drawable.ic_broom_96, act.getString(R.string.menu_item_clearcache), StartPageActivity.class.getName()));
		defAccs.add(19);
		itemSparseArray.put(26, new AccessoryItem(26, true, R.drawable.ic_windows_96, act.getString(R.string.menu_item_lan_network), SmbSelectAccountAct.class.getName()));
		defAccs.add(26);
		itemSparseArray.put(24, new AccessoryItem(24, true, R.drawable.ic_paint_palette_96, act.getString(R.string.finger_painter), FingerPaintListActivity.class.getName()));
		defAccs.add(24);
		itemSparseArray.put(16, new AccessoryItem(16, true, R.drawable.ic_pencil_96, act.getString(R.string.fun_text_editor), StartPageActivity.class.getName()));
		defAccs.add(16);
		itemSparseArray.put(14, new AccessoryItem(14, true, R.drawable.ic_map_96, act.getString(R.string.fun_photo_map), StartPageActivity.class.getName()));
		defAccs.add(14);
		itemSparseArray.put(21, new AccessoryItem(21, true, R.drawable.ic_data_transfer_96, act.getString(R.string.menu_item_file_share), TransportMainActivity.class.getName()));
		defAccs.add(21);
		itemSparseArray.put(22, new AccessoryItem(22, true, R.drawable.ic_scale_96, act.getString(R.string.menu_item_folder_compare), FolderCompareWrapperAct.class.getName()));
		defAccs.add(22);
		itemSparseArray.put(30, new AccessoryItem(30, true, R.drawable.ic_calculator_96, act.getString(R.string.calc_app_name), CalcMain.class.getName()));
		defAccs.add(30);
		itemSparseArray.put(23, new AccessoryItem(23, true, R.drawable.ic_color_dropper_96, act.getString(R.string.title_activity_color_picker), PhotoColorPickerActivity.class.getName()));
		defAccs.add(23);
		itemSparseArray.put(27, new AccessoryItem(27, true, R.drawable.ic_dollar_96, act.getString(R.string.fun_paid_app_list), StartPageActivity.class.getName()));
		defAccs.add(27);
		itemSparseArray.put(33, new AccessoryItem(33, true, R.drawable.ic_link_96, act.getString(R.string.create_cut_appname), CreateShortCutActivity.class.getName()));
		defAccs.add(33);
		itemSparseArray.put(34, new AccessoryItem(34, true, R.drawable.ic_compass_96, act.getString(R.string.compass_label), CompassActivity.class.getName()));
		defAccs.add(34);
		itemSparseArray.put(35, new AccessoryItem(35, true, R.drawable.ic_level_96, act.getString(R.string.bubble_level), LevelActivity.class.getName()));
		defAccs.add(35);
		itemSparseArray.put(36, new AccessoryItem(36, true, R.drawable.ic_replace_96, act.getString(R.string.converter_unit_converter), ConverterMainActivity.class.getName()));
		defAccs.add(36);
		itemSparseArray.put(28, new AccessoryItem(28, true, R.drawable.ic_protect_96, act.getString(R.string.fun_permission_mgr), PermissionMgrShortCutAct.class.getName()));
		defAccs.add(28);
		itemSparseArray.put(12, new AccessoryItem(12, true, R.drawable.ic_gif_96, act.getString(R.string.mgif_gif_title), GifChooserActivity.class.getName()));
		defAccs.add(12);
	}
}
