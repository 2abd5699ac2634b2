/*
 * Runs the FolderCompare activity inside an ActivityGroup and shows its window as the middle page
 * of a three-page pager, with a folder tree panel on each side page (left at 0, right at 2).
 * onCreate must collect the storage roots, start the hosted activity and keep its decor view
 * before building the pager, because the adapter returns that view for page 1. navigateTo stores a
 * new root and current path for one side and reloads that side's panel if it has been built. Both
 * navigateTo and the page builder synchronize on the activity, since both read and write the
 * panels and paths.
 */
package fc.app;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.filebrowser.ui.FolderTreeController;
import app.bitmapcache.ViewerSettings;
import app.mount.StorageHelper;

import fileutil.FilePathUtil;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;

/**
 * {@link Activity} to display folder compare
 * 
 */
public class FolderCompareWrapperAct extends ActivityGroup {

	private LocalActivityManager activityManager;

	/**
	 * Paths of the storage volumes that exist, plus "/". Filled once in onCreate; navigateTo uses
	 * it to find the root a path lies under.
	 */
	private ArrayList roots = new ArrayList();
	/**
	 * Root and current folder for each side. navigateTo sets them, and a side page reads them when
	 * the pager builds it.
	 */
	private String leftRootPath;
	private String rightRootPath;
	private String leftCurrentPath;
	private String rightCurrentPath;

	/**
	 * Decor view of the hosted FolderCompare window, used as pager page 1.
	 */
	private View compareView;
	/**
	 * Panels are created only when the pager builds page 0 or 2, so until then they are null and
	 * navigateTo only updates the stored paths.
	 */
	private FolderTreeController leftPanel;
	private FolderTreeController rightPanel;

	private CustomViewPager viewPager;
	private WingPagerAdapter pagerAdapter;

	private void findPager() {
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
	}

	/**
	 * Refreshes StorageHelper before reading ViewerSettings.storageVolumes and keeps only the
	 * volumes that exist. For example, volumes [/mnt/a] give roots [/mnt/a, /].
	 */
	private void loadRoots() {
		StorageHelper.refreshStorages();
		for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
			if (((File) ViewerSettings.storageVolumes.get(i)).exists()) {
				roots.add(FilePathUtil.getPath((File) ViewerSettings.storageVolumes.get(i)));
			}
		}
		// "/" goes last, so in navigateTo's prefix search any volume root listed earlier wins over
		// it.
		if (!roots.contains("/")) {
			roots.add("/");
		}
	}

	private void setupPager() {
		pagerAdapter = new WingPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// Opens on the middle comparison page without animation.
		viewPager.setCurrentItem(1, false);
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				try {
					if (pos == 0 || pos == 2) {
						FolderCompare fcActivity = getCompareActivity();
						if (fcActivity != null) {
							fcActivity.leftPanel.getListView().setEnableDragAndDrop(false);
							fcActivity.rightPanel.getListView().setEnableDragAndDrop(false);
						}
					} else {
						FolderCompare fcActivity = getCompareActivity();
						if (fcActivity != null) {
							fcActivity.leftPanel.getListView().setEnableDragAndDrop(true);
							fcActivity.rightPanel.getListView().setEnableDragAndDrop(true);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}

		});
	}

	/**
	 * Three fixed pages. Each side page takes 80% of the pager width, so part of the middle page
	 * stays visible beside it.
	 */
	private class WingPagerAdapter extends PagerAdapter implements View.OnClickListener {

		private LayoutInflater inflater;

		public WingPagerAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * A fraction of the pager's width; 0.80 for a side page leaves 20% for its neighbour.
		 */
		@Override
		public float getPageWidth(int position) {
			if (position == 0 || position == 2)
				return 0.80f;
			return 1.0f;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = null;

			// Page 1 reuses compareView instead of inflating a layout. Each side page builds a new
			// panel and replaces the one stored in the field.
			synchronized (FolderCompareWrapperAct.this) {
				if (position == 0) {
					ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
					view = layout;

					leftPanel = new FolderTreeController(FolderCompareWrapperAct.this, layout, 1, leftRootPath);

					// The third argument is true exactly when the current path is the side's root,
					// the same rule navigateTo uses for clear.
					leftPanel.loadDirectory(leftCurrentPath, true, leftRootPath.equals(leftCurrentPath), false);
				} else if (position == 1) {
					view = compareView;
				} else if (position == 2) {
					ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
					view = layout;

					rightPanel = new FolderTreeController(FolderCompareWrapperAct.this, layout, 2, rightRootPath);

					rightPanel.loadDirectory(rightCurrentPath, true, rightRootPath.equals(rightCurrentPath), false);
				}
			}

			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public void onClick(View view) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the layout inflated
		// afterwards.
		if (ViewerSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		} else {
			setTheme(R.style.Theme_AppCompat_NoActionBar_Lunars);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fc_main_wrapper_layout);
		activityManager = getLocalActivityManager();

		loadRoots();

		// host FolderCompare inside this activity group and use its decor view as the middle page
		Intent intent = new Intent(this, FolderCompare.class);
		// The hosted activity becomes the manager's current activity, which getCompareActivity and
		// dispatchKeyEvent both read.
		Window w = activityManager.startActivity("FolderCompare", intent);
		compareView = w.getDecorView();

		// The pager is set up only after compareView exists, because the adapter returns it for
		// page 1.
		findPager();
		setupPager();
	}

	/**
	 * Picks the root a path lies under, then updates one side. Example with roots [/mnt/a, /]:
	 * /mnt/a/Music matches no root exactly, so clear stays false and the prefix search picks
	 * /mnt/a. The path /mnt/a itself matches exactly, so clear is true.
	 */
	public void navigateTo(File newPath, boolean isLeft, boolean clearList) {

		String path = FilePathUtil.getPath(newPath);

		// clear is true only when the path is itself a root, and it is passed to loadDirectory as
		// that flag.
		boolean clear = false;
		String root = "";

		for (int i = 0; i < roots.size(); i++) {
			if (((String) roots.get(i)).equals(path)) {
				clear = true;
				root = (String) roots.get(i);
				break;
			}
		}

		// Here the path equals no root, so any root it starts with is strictly shorter, and
		// charAt(r.length()) stays in range. If no root is a prefix, root stays empty.
		if (!clear) {
			for (int i = 0; i < roots.size(); i++) {
				// The prefix must end at a path separator, so "/sdcard2/x" does not match "/sdcard".
				String r = (String) roots.get(i);
				if (path.startsWith(r) && (r.endsWith("/") || path.charAt(r.length()) == '/')) {
					root = (String) roots.get(i);
					break;
				}
			}
		}

		synchronized (this) {
			if (isLeft) {

				// When the side moves to a shorter root, for example from /mnt/a to "/", the panel
				// first loads that new root with the root flag set, and only then loads the target
				// path.
				if (!TextUtils.isEmpty(leftRootPath) && !TextUtils.isEmpty(root) && leftRootPath.length() > root.length()) {
					if (leftPanel != null) {
						leftPanel.showPathOnUi(root);
						leftPanel.loadDirectory(root, true, true, clearList);
					}
				}
				// The paths are stored even when the panel does not exist yet, so a page built
				// later opens at them.
				leftRootPath = root;
				leftCurrentPath = path;
				if (leftPanel != null) {
					leftPanel.showPathOnUi(leftRootPath);
					leftPanel.loadDirectory(leftCurrentPath, true, clear, clearList);
				}
			} else {
				if (!TextUtils.isEmpty(rightRootPath) && !TextUtils.isEmpty(root) && rightRootPath.length() > root.length()) {
					if (rightPanel != null) {
						rightPanel.showPathOnUi(root);
						rightPanel.loadDirectory(root, true, true, clearList);
					}
				}
				rightRootPath = root;
				rightCurrentPath = path;
				if (rightPanel != null) {
					rightPanel.showPathOnUi(rightRootPath);
					rightPanel.loadDirectory(rightCurrentPath, true, clear, clearList);
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Keys go to the hosted FolderCompare's window callback when it is the current activity;
		// otherwise the group handles them as usual.
		if (getLocalActivityManager().getCurrentActivity() != null) {
			Activity activity = getLocalActivityManager().getCurrentActivity();
			if (activity != null && activity.getWindow() != null && activity.getWindow().getCallback() != null) {
				if (activity instanceof FolderCompare) {
					return activity.getWindow().getCallback().dispatchKeyEvent(event);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Null when there is no current hosted activity or it is not a FolderCompare; the page
	 * listener checks for that.
	 */
	public FolderCompare getCompareActivity() {
		Activity fcActivity = getLocalActivityManager().getCurrentActivity();
		if (fcActivity instanceof FolderCompare)
			return (FolderCompare) fcActivity;
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	public CustomViewPager getPager() {
		return viewPager;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (leftPanel != null)
			leftPanel.cancelLoading();
		if (rightPanel != null)
			rightPanel.cancelLoading();
	}
}
