/*
 * Lists the device's launchable activities with their icons, lets the user search that list by
 * label, and opens an editor for the app the user taps. onActivityCreated sets up a MessageHandler
 * and an AppListAdapter that shares the matchPositions vector, then starts LoadAppsTask. That task
 * queries the package manager in the background, posts progress messages that update the action
 * bar title, sorts the apps by label and hands them to the adapter. Typing in the search box
 * starts a FilterTask that fills matchPositions with matching positions, and the forward and
 * backward buttons move matchIndex through them and scroll the list.
 */
package app.shortcut;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.settings.AppPaths;
import app.ui.ArgsClearingFragment;

import appinfo.AppInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.shortcutmake.AppListAdapter;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.shortcutmake.CreateShortCutEditActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileSizeUtil;
import org.test.flashtest.util.KeyboardUtils;

/**
 * Several methods cast getActivity() to CreateShortCutActivity, so this fragment must be hosted by
 * that activity.
 */
public class AppListFragment extends ArgsClearingFragment implements View.OnClickListener {

	private final String tag = "AppListFragment";

	/**
	 * The name never changes, so each item click deletes and rewrites the same icon file before it
	 * opens the editor.
	 */
	private final String tmpFileName = "shortcut_tmp.dat";

	private AppListAdapter adapter;

	private LoadAppsTask loadTask;

	private FilterTask filterTask;

	private ListView listView;

	private ProgressBar loadingBar;

	private ViewGroup searchLayout; // 검색 레이아웃

	private ImageView searchIcon; // 검색 아이콘

	private EditText searchEdit; // 검색 입력 edittext

	private ImageView filterDeleteIcon; // filter 검색어 삭제

	// 검색결과 제어 버튼
	private ImageButton btnForward;

	private ImageButton btnBackward;

	private ImageButton btnClose;

	/**
	 * True once a FilterTask has finished for the current text; while it is true, forward and
	 * backward step through matchPositions instead of starting a new search.
	 */
	private boolean filterReady = false;

	/**
	 * Index into matchPositions of the current match; moveToMatch wraps it around at both ends.
	 */
	private int matchIndex = 0;

	/**
	 * The adapter receives this same vector in its constructor, so clearing or filling it and then
	 * calling notifyDataSetChanged changes what the adapter sees; it holds adapter positions as
	 * Integer.
	 */
	private Vector matchPositions = new Vector();

	/**
	 * Holds the text of the last search started; afterTextChanged compares against it so that
	 * setting the same text again does not restart the search.
	 */
	private String lastQuery = "";

	private MessageHandler handler;

	/**
	 * Keeps the activity through a weak reference, so a queued message does not hold it in memory;
	 * only messages with what == 1 are handled, where arg1 is the total and arg2 the current
	 * count.
	 */
	static class MessageHandler extends Handler {
		WeakReference activityRef;

		MessageHandler(CreateShortCutActivity activity) {
			this.activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CreateShortCutActivity activity = (CreateShortCutActivity) activityRef.get();
			if (activity != null) {
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (msg.what == 1) {
						// The title changes only while the pager's first page is showing; for
						// example arg1 = 40 and arg2 = 7 gives the app-name string followed by "
						// (7/40)".
						if (activity.getViewPager().getCurrentItem() == 0) {
							String appnameTxt = activity.getString(R.string.create_cut_appname);
							String title = String.format("%s (%d/%d)", appnameTxt, msg.arg2, msg.arg1);
							activity.setActionBarTitle(title);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}

	class LoadAppsTask extends CommonTask<Void, Void, Void> {

		private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

		private boolean stopped = false;
		
		/**
		 * Runs on the background thread and builds one AppInfo for each activity that matches
		 * ACTION_MAIN with CATEGORY_LAUNCHER; the loop ends early once stopTask sets stopped.
		 */
		private void loadApps() {
			PackageManager pm = getActivity().getPackageManager();

			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size() && !stopped; i++) {
					ResolveInfo info = list.get(i);
					// Progress is sent with arg1 = total and a 1-based arg2, so the last item
					// reports, for example, 40/40.
					handler.sendMessage(Message.obtain(handler, 1, list.size(), (i + 1)));
					String label = pm.getApplicationLabel(info.activityInfo.applicationInfo).toString()
							.replaceAll("\n", "");
					String packageName = info.activityInfo.packageName;
					String activityName = info.activityInfo.name;
					String appName = info.activityInfo.loadLabel(pm).toString().replaceAll("\n", "");
					Bitmap bmp = null;
					Drawable icon = pm.getApplicationIcon(info.activityInfo.applicationInfo);
					if (icon != null) {
						if (icon instanceof BitmapDrawable) {
							BitmapDrawable dw = (BitmapDrawable) icon;
							bmp = dw.getBitmap();
						} else {
							// An icon that is not a BitmapDrawable is drawn into a new ARGB_4444
							// bitmap at its intrinsic size; a drawable with no intrinsic size
							// reports -1, and bmp then stays null.
							int iconWidth = icon.getIntrinsicWidth();
							int iconHeight = icon.getIntrinsicHeight();
							if ((iconWidth > 0) && (iconHeight > 0)) {
								bmp = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_4444);
								android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
								icon.setBounds(0, 0, iconWidth, iconHeight);
								icon.draw(canvas);
							}
						}
					}

					AppLog.logDebug(tag, label + ", " + packageName + ", " + activityName + ", " + appName);
					AppInfo item = new AppInfo(label, activityName, appName, packageName, bmp);
					apps.add(item);
				}
			}
			// Removes any progress messages still queued, so none of them can overwrite the title
			// that onPostExecute sets later.
			handler.removeMessages(1);
			if (!stopped) {
				// Sorts by label with String.compareTo, which is case-sensitive, so labels
				// starting with uppercase letters come before lowercase ones.
				Collections.sort(apps, new Comparator<AppInfo>() {

					public int compareByName(AppInfo p1, AppInfo p2) {
						return (p1.getLabel().compareTo(p2.getLabel()));
					}

					@Override
					public int compare(AppInfo lhs, AppInfo rhs) {
						return compareByName(lhs, rhs);
					}
				});
			}
		}

		private boolean isStopped() {
			return stopped || isCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isStopped()) {
				return;
			}
			loadingBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Called from onDestroyView. It hides the progress bar at once and cancels without
		 * interrupting, so loadApps sees stopped on its next loop pass.
		 */
		public void stopTask() {
			if (!stopped) {
				loadingBar.setVisibility(View.GONE);
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isStopped()) {
				return null;
			}
			if (isActivityGone())
				return null;

			loadApps();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A stopped task leaves the adapter unchanged; otherwise the loaded list replaces the
			// adapter data and the progress counter is removed from the title.
			if (!isStopped()) {
				loadingBar.setVisibility(View.GONE);
				adapter.setApps(apps);
				CreateShortCutActivity act = (CreateShortCutActivity) getActivity();
				act.setActionBarTitle(getString(R.string.create_cut_appname));
			}
			stopped = true;
		}
	}

	// Filter search task
	class FilterTask extends CommonTask<String, Void, Boolean> {

		private boolean stopped = false;

		private String query = "";

		private ArrayList<Integer> found = new ArrayList<Integer>();

		/**
		 * Lowercases both the query and each label and records every position whose label contains
		 * the query, so an empty query finds nothing. It reads the adapter on the background
		 * thread; an exception is logged and the matches found so far are kept.
		 */
		protected Boolean filterItems(String... params) {
			if (isCancelled())
				return true;

			try {
				query = params[0];
				String q = query.toLowerCase();
				if (q.length() > 0) {
					for (int i = 0, count = adapter.getCount(); i < count; i++) {
						AppInfo item = (AppInfo) adapter.getItem(i);
						String txt = item.getLabel().toLowerCase();
						if (txt.toLowerCase().contains(q)) {
							found.add(i);
						}
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			return true;
		}

		public String getQuery() {
			return query;
		}

		/**
		 * onPostExecute and onCancelled both call this. On cancel it clears matchPositions only if
		 * this task is still the current one, so a replaced task cannot wipe the results of the
		 * task that followed it.
		 */
		protected void onFilterDone(Boolean b) {
			if (isCancelled()) {
				if (filterTask == this)
					matchPositions.clear();
				return;
			}

			try {
				// Adds the matches to the shared vector, selects the first one, and selects it
				// again 100 ms later.
				matchPositions.addAll(found);
				if (matchPositions.size() > 0) {
					matchIndex = 0;

					adapter.notifyDataSetChanged();
					listView.setSelection((Integer) matchPositions.get(matchIndex));
					listView.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (isActivityGone())
								return;
							if (matchIndex < matchPositions.size())
								listView.setSelection((Integer) matchPositions.get(matchIndex));
						}
					}, 100);
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}

			// Set even when nothing matched, so the next press of forward or backward steps over
			// the empty result instead of searching again.
			filterReady = true;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return filterItems(params);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			onFilterDone(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onFilterDone(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the search: it empties the previous matches and
			// redraws, so the adapter stops showing the old ones.
			if (stopped) {
				return;
			}
			matchPositions.clear();
			adapter.notifyDataSetChanged();
		}

		public void stopTask() {
			// Clearing query makes getQuery differ from any non-empty text, so moveToMatch treats
			// the next press as a new search.
			stopped = true;
			query = "";
			if (!isCancelled()) {
				cancel(false);
			}
		}
	}

	/**
	 * 검색 결과 항목으로 이동
	 * 
	 * @param query
	 *            검색어
	 * @param go2Next
	 *            순방향
	 */
	private void moveToMatch(String query, boolean go2Next) {
		// If the last filter ran on different text, a new FilterTask starts; otherwise the index
		// moves one step with wrap-around. For example, with 3 matches, going forward from index 2
		// gives 0, and going backward from index 0 gives 2.
		try {
			if (filterTask != null) {
				String pre = filterTask.getQuery();

				if (!pre.equals(query)) {
					filterReady = false;
				}
			}

			if (!filterReady) {
				if (filterTask != null) {
					filterTask.stopTask();
				}
				lastQuery = query;
				if (query.length() > 0) {
					matchPositions.clear();
					filterTask = new FilterTask();
					filterTask.startTask(new String[] { query });
				}
			} else {
				if (go2Next) {
					if (matchIndex + 1 >= matchPositions.size())
						matchIndex = 0;
					else
						matchIndex++;
				} else {
					if ((matchIndex - 1) < 0)
						matchIndex = matchPositions.size() - 1;
					else
						matchIndex--;
				}

				// The scroll runs after 100 ms, and the runnable checks matchIndex against the
				// vector again because a new search may have cleared it in the meantime.
				if (matchPositions.size() > 0) {
					if (matchPositions.size() > matchIndex) {
						adapter.notifyDataSetChanged();
						listView.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (isActivityGone())
									return;
								if (matchIndex < matchPositions.size())
									listView.setSelection((Integer) matchPositions.get(matchIndex));
							}
						}, 100);
					}
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
			filterReady = false;
		}
	}

	/**
	 * 문자열에 따른 검색
	 * 
	 * @param query
	 *            검색어
	 */
	private void startSearch(String query) {
		// Called on every text change: it stops any running filter and marks the results stale,
		// and an empty query only clears the matches and redraws.
		try {
			if (filterTask != null) {
				filterTask.stopTask();
			}

			filterReady = false;
			lastQuery = query;
			if (query.length() > 0) {
				matchPositions.clear();
				filterTask = new FilterTask();
				filterTask.startTask(new String[] { query });
			} else {
				matchPositions.clear();
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	public void clearSearch() {
		// Hides the search bar and resets all search state. lastQuery is emptied before the text
		// is, so afterTextChanged sees no change and does not start another search.
		searchLayout.setVisibility(View.GONE);
		KeyboardUtils.hideKeyboardForView(getActivity(), searchEdit);
		filterReady = false;
		if (filterTask != null) {
			filterTask.stopTask();
		}
		matchPositions.clear();
		adapter.notifyDataSetChanged();
		lastQuery = "";
		searchEdit.setText("");
		KeyboardUtils.hideKeyboardForView(getActivity(), searchEdit);
	}

	public boolean isActivityGone() {
		// Checked before touching views from delayed runnables and background tasks, which may run
		// after the fragment has left its activity.
		return getActivity() == null || isDetached();
	}

	public boolean isSearchVisible() {
		return searchLayout.getVisibility() == View.VISIBLE;
	}

	public void showSearch() {
		// The search bar cannot open while the app list is still loading.
		if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE)
			return;

		searchLayout.setVisibility(View.VISIBLE);
		KeyboardUtils.showKeyboard(getActivity(), searchEdit, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: the handler and adapter must exist before LoadAppsTask starts, because
		// loadApps posts to the handler and onPostExecute passes the list to the adapter.
		handler = new MessageHandler((CreateShortCutActivity) getActivity());
		adapter = new AppListAdapter(getActivity(), matchPositions);
		listView.setAdapter(adapter);
		loadTask = new LoadAppsTask();
		loadTask.startTask(new Void[] { null });
		((CreateShortCutActivity) getActivity()).setActivityFragment(this);
	}

	@Override
	public void onClick(View v) {
		if (btnClose == v) {
			clearSearch();
		} else if (btnForward == v) {
			String query = searchEdit.getEditableText().toString();
			moveToMatch(query, true);
		} else if (btnBackward == v) {
			String query = searchEdit.getEditableText().toString();
			moveToMatch(query, false);
		} else if (filterDeleteIcon == v) {
			// The filter is stopped before the text is cleared. The empty text then reaches
			// afterTextChanged, which calls startSearch and clears the matches unless lastQuery is
			// already empty.
			filterReady = false;
			if (filterTask != null)
				filterTask.stopTask();
			searchEdit.setText("");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.quick_shortcut_make_applist_activity, container, false);
		this.listView = (ListView) v.findViewById(R.id.appListview);

		this.loadingBar = (ProgressBar) v.findViewById(R.id.loadingPb);

		// init search layout views
		searchLayout = (ViewGroup) v.findViewById(R.id.searchLayout);
		searchIcon = (ImageView) v.findViewById(R.id.searchIconIv);
		searchEdit = (EditText) v.findViewById(R.id.edtSearchWord);
		filterDeleteIcon = (ImageView) v.findViewById(R.id.filterDelIv);
		filterDeleteIcon.setOnClickListener(this);
		btnForward = (ImageButton) v.findViewById(R.id.btnForward);
		btnForward.setOnClickListener(this);
		btnBackward = (ImageButton) v.findViewById(R.id.btnBackward);
		btnBackward.setOnClickListener(this);
		btnClose = (ImageButton) v.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(this);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					AppInfo item = (AppInfo) adapter.getItem(position);
					if (item != null) {
						// The icon is passed to the editor as a file path in the intent rather
						// than as a bitmap.
						File tmpDir = new File(AppPaths.tempDeleteDir);
						if (!tmpDir.exists()) {
							tmpDir.mkdirs();
						}
						File fileaPath = new File(tmpDir, tmpFileName);
						fileaPath.delete();
						// If saveBitmap returns false nothing opens, and any exception is only
						// logged.
						if (FileSizeUtil.saveBitmap(getActivity(), fileaPath, item.getIcon(), false, false)) {
							Intent intent = new Intent(getActivity(), CreateShortCutEditActivity.class);
							intent.putExtra("extra_app_name", item.getAppName());
							intent.putExtra("extra_package_name", item.getPackageName());
							intent.putExtra("extra_class_path", item.getClassName());
							intent.putExtra("extra_image_file_path", fileaPath.getAbsolutePath());
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The keyboard's search action works like the forward button, so pressing it
					// either starts a search or moves to the next match.
					btnForward.performClick();
					return true;
				}
				return false;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String query = s.toString();
				// The callback also fires for programmatic setText, so this check skips text that
				// was already searched.
				if (!lastQuery.equals(query)) {
					startSearch(query);
				}
			}
		});

		return v;
	}

	@Override
	public void onDestroyView() {
		// Both tasks are stopped before the views go away, so their main-thread callbacks skip the
		// views that belong to the destroyed layout.
		if (loadTask != null)
			loadTask.stopTask();
		if (filterTask != null)
			filterTask.stopTask();
		matchPositions.clear();
		super.onDestroyView();
	}

}
