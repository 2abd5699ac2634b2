/*
 * Lets the user pick an installed app and one of its exported activities to build a shortcut from,
 * with a search bar that jumps between matching apps. AppLoadTask fills the expandable list with
 * apps while ProgressHandler shows a counter in the host's title, and expanding a group runs
 * ActivityLoadTask once for that app. Typing runs SearchTask, which fills the shared
 * matchPositions with matching group indices and then sets searchDone; after that, the forward and
 * backward buttons cycle matchIndex through those indices. Choosing an activity saves its icon to
 * a temp file and opens the edit screen with names and icon path as extras.
 */
package app.shortcut;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.settings.AppPaths;
import app.ui.ArgsClearingFragment;

import appinfo.ActivityEntry;
import appinfo.AppEntry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.dalvero.zipperplus.R;
import org.test.flashtest.shortcutmake.ActivityListAdapter;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.shortcutmake.CreateShortCutEditActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.FileSizeUtil;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;

public class ActivityListFragment extends ArgsClearingFragment implements View.OnClickListener {
  private final String TAG = "ActivityListFragment";
  private final String SHORTCUT_TMP_NAME = "shortcut_tmp.dat";
  private ProgressBar progressBar;
  private ExpandableListView listView;
  private ActivityListAdapter adapter;
  private ProgressHandler progressHandler;
  private AppLoadTask loadAppsTask;
  private ActivityLoadTask loadActivitiesTask;
  private SearchTask searchTask;

  private ViewGroup searchLayout;
  private ImageView searchIcon;
  private EditText searchEdit;
  private ImageView clearButton;
  private ImageButton forwardButton;
  private ImageButton backwardButton;
  private ImageButton closeButton;

  private boolean searchDone = false; // 찾기가 완료되었는지 여부
  private int matchIndex = 0; // 현재 선택된 찾은 결과의 위치
  /**
   * Group indices of apps whose label contains the query, in list order. This same Vector is
   * passed to the adapter's constructor; SearchTask fills it, and search start, close and view
   * destruction clear it.
   */
  private Vector matchPositions = new Vector();
  /**
   * Query of the last search started. The TextWatcher starts a new search only when the text
   * differs from it, so setting the same text again does nothing.
   */
  private String lastQuery = "";
  /**
   * Group positions whose activities are already loaded, so expanding them again starts no new
   * ActivityLoadTask.
   */
  private HashSet expandedGroups = new HashSet();

  public ActivityListFragment() {
  }

  /**
   * Stops any running search, then either starts a new SearchTask for a non-empty query or, for an
   * empty one, just clears the matches and refreshes the list. searchDone is reset so navigation
   * waits for the new result.
   */
  private void startSearch(String query) {
    try {
      if (searchTask != null)
        searchTask.stopTask();
      searchDone = false;
      lastQuery = query;
      if (query.length() > 0) {
        matchPositions.clear();
        searchTask = new SearchTask();
        searchTask.startTask(new String[] {
          query
        });
      } else {
        matchPositions.clear();
        adapter.notifyDataSetChanged();
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  /**
   * Steps forward or backward through the matches. If no search has finished, the search is
   * restarted instead of moving; otherwise matchIndex wraps around, e.g. with 3 matches, forward
   * from 2 gives 0 and backward from 0 gives 2.
   */
  private void navigateMatch(String query, boolean asc) {
    try {
      // stopTask resets a task's query to an empty string, so after a stop this comparison differs
      // for any non-empty text and forces a fresh search.
      if (searchTask != null && !searchTask.getQuery().equals(query))
        searchDone = false;
      if (!searchDone) {
        if (searchTask != null)
          searchTask.stopTask();
        lastQuery = query;
        if (query.length() > 0) {
          matchPositions.clear();
          searchTask = new SearchTask();
          searchTask.startTask(new String[] {
            query
          });
        }
      } else {
        if (asc == true) {
          if ((matchIndex + 1) >= matchPositions.size()) {
            matchIndex = 0;
          } else {
            matchIndex += 1;
          }
        } else {
          if ((matchIndex - 1) < 0) {
            matchIndex = matchPositions.size() - 1;
          } else {
            matchIndex -= 1;
          }
        }
        // The selection is applied 100 ms after the refresh, and only if the fragment is still
        // attached and matchIndex is still in range, since the matches can be cleared in the
        // meantime.
        if (matchPositions.size() > 0 && matchPositions.size() > matchIndex) {
          adapter.notifyDataSetChanged();
          listView.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (isActivityGone())
                return;
              if (matchIndex < matchPositions.size())
                listView.setSelection((int) matchPositions.get(matchIndex));
            }
          }, 100);
        }
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
      // Any failure drops back to the not-done state, so the next press restarts the search.
      searchDone = false;
    }
  }

  /**
   * Hides the bar and keyboard, stops the search and clears the matches. lastQuery is emptied
   * before the text is set to empty, so the TextWatcher sees no change and starts no new search.
   */
  public void closeSearch() {
    searchLayout.setVisibility(View.GONE);
    KeyboardUtils.hideKeyboardForView(getActivity(), searchEdit);
    searchDone = false;
    if (searchTask != null) {
      searchTask.stopTask();
    }
    matchPositions.clear();
    adapter.notifyDataSetChanged();
    lastQuery = "";
    searchEdit.setText("");
    KeyboardUtils.hideKeyboardForView(getActivity(), searchEdit);
  }

  /**
   * True once the fragment has no activity or is detached; tasks and delayed runnables check this
   * before touching views.
   */
  public boolean isActivityGone() {
    if (getActivity() == null || isDetached())
      return true;
    return false;
  }

  public boolean isSearchVisible() {
    return (searchLayout.getVisibility() == View.VISIBLE) ? true : false;
  }

  /**
   * Search is not offered while the progress bar shows, that is while the app list is still
   * loading.
   */
  public void showSearch() {
    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
      return;
    searchLayout.setVisibility(View.VISIBLE);
    KeyboardUtils.showKeyboard(getActivity(), searchEdit, true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The host must be a CreateShortCutActivity or these casts throw. The adapter receives the
    // shared matchPositions and exists before the app load starts, since AppLoadTask.onPostExecute
    // hands its results to it.
    progressHandler = new ProgressHandler((CreateShortCutActivity) getActivity());
    adapter = new ActivityListAdapter(getActivity(), matchPositions);
    listView.setAdapter(adapter);
    loadAppsTask = new AppLoadTask();
    loadAppsTask.startTask(new Void[] {
      null
    });
    ((CreateShortCutActivity) getActivity()).setAppFragment(this);
  }

  @Override
  public void onClick(View view) {
    // Clear resets searchDone and stops the search; emptying the text then fires the TextWatcher,
    // which calls startSearch with an empty query and so clears the matches.
    if (closeButton == view) {
      this.closeSearch();
    } else if (forwardButton == view) {
      String query = this.searchEdit.getEditableText().toString();
      this.navigateMatch(query, true);
    } else if (backwardButton == view) {
      String query = this.searchEdit.getEditableText().toString();
      this.navigateMatch(query, false);
    } else if (clearButton == view) {
      searchDone = false;
      if (searchTask != null)
        searchTask.stopTask();
      this.searchEdit.setText("");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.quick_shortcut_make_actlist_activity, container, false);
    progressBar = (ProgressBar) root.findViewById(R.id.loadingPb);
    listView = (ExpandableListView) root.findViewById(R.id.activityListview);
    searchLayout = (ViewGroup) root.findViewById(R.id.searchLayout);
    searchIcon = (ImageView) root.findViewById(R.id.searchIconIv);
    searchEdit = (EditText) root.findViewById(R.id.edtSearchWord);
    clearButton = (ImageView) root.findViewById(R.id.filterDelIv);
    clearButton.setOnClickListener(this);
    forwardButton = (ImageButton) root.findViewById(R.id.btnForward);
    forwardButton.setOnClickListener(this);
    backwardButton = (ImageButton) root.findViewById(R.id.btnBackward);
    backwardButton.setOnClickListener(this);
    closeButton = (ImageButton) root.findViewById(R.id.btnClose);
    closeButton.setOnClickListener(this);
    // Activities are loaded lazily, per group, on the first expansion. A previous load that is
    // still running is stopped first, so only one ActivityLoadTask is current.
    listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      @Override
      public void onGroupExpand(int groupPosition) {
        if (expandedGroups.contains(groupPosition) == false) {
          if (loadActivitiesTask != null)
            loadActivitiesTask.stopTask();
          AppEntry entry = (AppEntry) adapter.getGroup(groupPosition);
          if (entry != null) {
            loadActivitiesTask = new ActivityLoadTask(groupPosition, entry.getPackageName());
            loadActivitiesTask.startTask(new Void[] {});
          }
        }
      }
    });
    // Saves the chosen activity's icon to a fixed temp file, replacing any earlier one, and opens
    // the edit screen only when that save reports success. Returning true consumes the click in
    // every case, including when an exception is logged.
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
          int groupPosition, int childPosition, long id) {
        try {
          // Activity selected, save its icon and go to the next activity
          ActivityEntry entry = (ActivityEntry) adapter.getChild(groupPosition, childPosition);
          if (entry != null) {
            boolean rc;
            File tmpDir = new File(AppPaths.tempDeleteDir);
            if (!tmpDir.exists()) {
              tmpDir.mkdirs();
            }
            File icon = new File(tmpDir, SHORTCUT_TMP_NAME);
            icon.delete();
            rc = FileSizeUtil.saveBitmap(
                getActivity(), icon, entry.getIcon(), false,
                false);
            if (rc == true) {
              // go to next activity
              Intent intent = new Intent(getActivity(), CreateShortCutEditActivity.class);
              intent.putExtra("extra_app_name", entry.getName());
              intent.putExtra(
                  "extra_package_name",
                  entry.getPackageName());
              intent.putExtra(
                  "extra_class_path",
                  entry.getClassName());
              intent.putExtra(
                  "extra_image_file_path",
                  icon.getAbsolutePath());
              startActivity(intent);
            }
          }
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
        return true;
      }
    });
    // The keyboard's search action behaves like the forward button, so it either starts a search
    // or moves to the next match.
    searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 검색버튼 클릭
          forwardButton.performClick();
          return true;
        }
        return false;
      }
    });
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        String query = s.toString();
        if (lastQuery.equals(query) == false)
          startSearch(query);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    return root;
  }

  /**
   * Stops all three tasks, whose result handlers check their stop or cancel state before touching
   * the views, and empties the matches.
   */
  @Override
  public void onDestroyView() {
    if (loadAppsTask != null)
      loadAppsTask.stopTask();
    if (loadActivitiesTask != null)
      loadActivitiesTask.stopTask();
    if (searchTask != null)
      searchTask.stopTask();
    matchPositions.clear();
    super.onDestroyView();
  }

  /**
   * Builds the list of installed apps that declare at least one activity and hands it to the
   * adapter; the progress bar stays visible during the load.
   */
  class AppLoadTask extends CommonTask2<Void, Void, Void> {
    private ArrayList apps = new ArrayList();
    private HashMap appMap = new HashMap();

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // isStopped and stopRequested come from CommonTask2. Each stage returns early once the task
      // is stopped or the fragment has lost its activity.
      if (isStopped())
        return;
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      if (isStopped())
        return null;
      if (isActivityGone())
        return null;
      loadInstalledApps();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      try {
        if (isStopped())
          return;
        if (isActivityGone())
          return;
        progressBar.setVisibility(View.GONE);
        adapter.setData(apps, appMap);
        CreateShortCutActivity activity = (CreateShortCutActivity) getActivity();
        activity.setActionBarTitle(getString(R.string.create_cut_appname));
      } finally {
        // Marks the task as finished on every path, including the early returns above.
        this.stopRequested = true;
      }
    }

    /**
     * Sorts all installed applications by label, posts a counter message per package, and adds an
     * AppEntry for each package whose PackageInfo lists activities. An error for a single package
     * is logged and that package is left out.
     */
    private void loadInstalledApps() {
      PackageManager packageManager = getActivity().getPackageManager();

      List packages = packageManager.getInstalledApplications(0);

      // Labels are compared with String.compareTo, so ordering is case-sensitive: "Zoo" sorts
      // before "apple" because uppercase letters have lower code points. The stop check runs only
      // after the sort.
      Collections.sort(packages, new Comparator() {
        PackageManager pManager = packageManager;
        int compareApps(ApplicationInfo appA, ApplicationInfo appB) {
          String label1 = pManager.getApplicationLabel(appA).toString();
          String label2 = pManager.getApplicationLabel(appB).toString();
          return label1.compareTo(label2);
        }

        @Override
        public int compare(Object obj1, Object obj2) {
          return compareApps((ApplicationInfo) obj1, (ApplicationInfo) obj2);
        }
      });

      if (isStopped())
        return;

      if (packages == null || packages.size() <= 0) {
        return;
      }

      for (int i = 0; i < packages.size(); i++) {
        try {
          if (isStopped())
            break;
          ApplicationInfo packageInfo = (ApplicationInfo) packages.get(i);
          // what 1 marks a progress message: arg1 carries the total and arg2 the 1-based position,
          // e.g. the third of 120 packages sends arg1 120, arg2 3.
          progressHandler.sendMessage(Message.obtain(progressHandler, 1, packages.size(), i + 1));
          AppLog.logDebug(TAG, "* " + packageInfo.packageName);
          PackageInfo info = packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_ACTIVITIES);
          ActivityInfo[] infos = info.activities;
          if (infos == null || infos.length <= 0)
            continue;
          String packageName = packageInfo.packageName;
          String className = packageInfo.name;
          String name = packageManager.getApplicationLabel(packageInfo).toString();
          name = name.replaceAll("\n", "");
          Drawable icon = null;
          try {
            icon = packageManager.getApplicationIcon(packageInfo);
          } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
          }
          Bitmap bitmapIcon = null;
          if (icon != null) {
            if (icon instanceof BitmapDrawable) {
              bitmapIcon = ((BitmapDrawable) icon).getBitmap();
            } else {
              int width = icon.getIntrinsicWidth();
              int height = icon.getIntrinsicHeight();
              bitmapIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(bitmapIcon);
              icon.setBounds(0, 0, width, height);
              icon.draw(canvas);
            }
          }
          AppEntry entry = new AppEntry(className, name, packageName, bitmapIcon);
          apps.add(entry);
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
      // Queued counter messages are removed once the loop ends, so pending ones don't replace the
      // plain title that onPostExecute sets.
      progressHandler.removeMessages(1);
    }
  }

  /**
   * Shows the load counter in the host's title. The activity is held through a WeakReference, and
   * messages are ignored once it is gone or finishing. The title changes only while the view pager
   * shows item 1, e.g. arg2 3 and arg1 120 give the create_cut_appname text followed by "
   * (3/120)".
   */
  static class ProgressHandler extends Handler {
    WeakReference activityRef;

    ProgressHandler(CreateShortCutActivity activity) {
      activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      CreateShortCutActivity activity = (CreateShortCutActivity) activityRef.get();
      if (activity == null || activity.isFinishing())
        return;
      try {
        if (msg.what == 1) {
          if (activity.getViewPager().getCurrentItem() == 1) {
            String desc = activity.getString(R.string.create_cut_appname);
            String msgString = String.format("%s (%d/%d)", desc, msg.arg2, msg.arg1);
            activity.setActionBarTitle(msgString);
          }
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    }
  }

  /**
   * Loads the exported activities of one package for one group. The progress dialog is shown as
   * soon as the task is constructed and dismissed in showResult.
   */
  class ActivityLoadTask extends CommonTask2<Void, Void, List> {
    private int groupIndex;
    private String packageName;
    private ProgressDialog progdlg;

    ActivityLoadTask(int groupIndex, String packageName) {
      this.groupIndex = groupIndex;
      this.packageName = packageName;
      this.progdlg = ProgressDialogs.createProgressDialog(getContext());
      this.progdlg.show();
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected List doInBackground(Void... args) {
      return loadActivities(packageName);
    }

    @Override
    protected void onPostExecute(List result) {
      showResult(result);
    }

    protected void showResult(List result) {
      super.onPostExecute(result);
      try {
        // The dialog is dismissed before the stop checks, so it closes even when the result is
        // discarded.
        progdlg.dismiss();
        if (isStopped())
          return;
        if (isActivityGone())
          return;
        // A null result means the task was stopped. The group is recorded before expanding, so the
        // onGroupExpand that this expansion fires finds it in expandedGroups and starts no second
        // load; an empty list still marks the group as loaded.
        if (result != null) {
          expandedGroups.add(groupIndex);
          adapter.setChildren(groupIndex, result);
          // Posting defers expandGroup to a later pass of the view's queue, after setChildren has
          // returned.
          listView.post(new Runnable() {
            @Override
            public void run() {
              listView.expandGroup(groupIndex);
            }
          });
        }
      } finally {
        stopRequested = true;
      }
    }

    /**
     * Collects an ActivityEntry for each exported activity, all sharing the application's class
     * name and icon, then sorts them by label plus "_" plus class name, e.g. "Main_a.A" before
     * "Main_a.B". If getPackageInfo throws, the outer catch logs it and the list stays empty.
     * Returns null instead when the task was stopped.
     */
    private List loadActivities(String packageName) {
      List activities = new ArrayList();
      PackageManager packageManager = getActivity().getPackageManager();
      try {
        ApplicationInfo packageInfo = null;
        try {
          packageInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
          AppLog.logThrowable(e);
        }
        AppLog.logDebug(TAG, "* " + packageName);
        PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        ActivityInfo[] infos = info.activities;
        if (infos != null && infos.length > 0) {
          String className = packageInfo.name;
          packageManager.getApplicationLabel(packageInfo).toString().replaceAll("\n", "");
          Drawable icon = null;
          try {
            icon = packageManager.getApplicationIcon(packageInfo);
          } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
          }
          Bitmap bitmapIcon = null;
          if (icon != null) {
            if (icon instanceof BitmapDrawable) {
              bitmapIcon = ((BitmapDrawable) icon).getBitmap();
            } else {
              int width = icon.getIntrinsicWidth();
              int height = icon.getIntrinsicHeight();
              bitmapIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(bitmapIcon);
              icon.setBounds(0, 0, width, height);
              icon.draw(canvas);
            }
          }
          for (ActivityInfo activityInfo : infos) {
            String name = activityInfo.loadLabel(packageManager).toString();
            name = name.replaceAll("\n", "");
            if (activityInfo.exported == true) {
              AppLog.logDebug(TAG, activityInfo.name);
              ActivityEntry entry = new ActivityEntry(className, activityInfo.name, name, packageName, bitmapIcon);
              activities.add(entry);
            }
          }
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
      if (isStopped())
        return null;
      if (activities.size() > 0) {
        Collections.sort(activities, new Comparator() {
          int compareEntries(ActivityEntry entryA, ActivityEntry entryB) {
            try {
              String s1 = entryA.getName() + "_" + entryA.getClassName();
              String s2 = entryB.getName() + "_" + entryB.getClassName();
              return s1.compareTo(s2);
            } catch (Exception e) {
              AppLog.logThrowable(e);
              return 0;
            }
          }

          @Override
          public int compare(Object obj1, Object obj2) {
            return compareEntries((ActivityEntry) obj1, (ActivityEntry) obj2);
          }
        });
      }
      return activities;
    }

  }

  /**
   * Scans the group labels in doInBackground and writes the indices of matching groups into the
   * shared matchPositions.
   */
  class SearchTask extends CommonTask<String, Void, Boolean> {
    /**
     * Set by stopTask and read only in onPreExecute; filterGroups and showFilterResult check
     * isCancelled instead.
     */
    private boolean stopped = false;
    private String query = "";

    public String getQuery() {
      return this.query;
    }

    @Override
    protected Boolean doInBackground(String... args) {
      return filterGroups(args);
    }

    /**
     * Routes to showFilterResult, which sees isCancelled and clears the matches.
     */
    @Override
    protected void onCancelled() {
      super.onCancelled();
      showFilterResult(false);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      showFilterResult(result);
    }

    @Override
    protected void onPreExecute() {
      // Clears stale matches before the scan, unless stopTask already ran.
      if (stopped)
        return;
      matchPositions.clear();
      adapter.notifyDataSetChanged();
    }

    /**
     * Empties the query, which navigateMatch relies on to detect a stale task, and requests
     * cancellation with cancel(false). filterGroups checks cancellation only before its loop, so a
     * scan already running completes.
     */
    public void stopTask() {
      stopped = true;
      query = "";
      if (isCancelled() == false)
        cancel(false);
    }

    /**
     * Lowercases each label and tests it with contains against the lowercased query, e.g. the
     * query "Cam" matches the label "My Camera". Always returns true; errors are only logged.
     */
    protected Boolean filterGroups(String... args) {
      if (isCancelled())
        return true;
      try {
        query = args[0];
        String lwrQuery = query.toLowerCase();
        if (lwrQuery.length() > 0) {
          int groupCount = adapter.getGroupCount();
          for (int i = 0; i < groupCount; i++) {
            AppEntry entry = (AppEntry) adapter.getGroup(i);
            if (entry != null && entry.getLabel() != null
                && entry.getLabel().toLowerCase().toLowerCase().contains(lwrQuery))
              matchPositions.add(i);
          }
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
      return true;
    }

    /**
     * A cancelled search clears any matches it added. Otherwise the first match is selected at
     * once and again after 100 ms, if the fragment is still attached and the index is in range.
     * searchDone becomes true even with no matches, so navigation then cycles instead of
     * restarting.
     */
    protected void showFilterResult(Boolean result) {
      if (isCancelled()) {
        matchPositions.clear();
        return;
      }

      try {
        if (matchPositions.size() > 0) {
          matchIndex = 0;
          adapter.notifyDataSetChanged();
          listView.setSelection((int) matchPositions.get(matchIndex));
          listView.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (isActivityGone())
                return;
              if (matchIndex < matchPositions.size())
                listView.setSelection((int) matchPositions.get(matchIndex));
            }
          }, 100);
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
      searchDone = true;
    }
  }

}
