/*
 * Hosts the SMB browser activity as the middle page of a three-page ViewPager, with a narrower
 * tree pane on each side. onCreate starts the task worker, seeds the current path and root from
 * the SMB session URL and collects local storage roots. It then launches SmbFileBrowserAct2
 * through the LocalActivityManager and uses that activity's window as page 1. selectItem drives
 * the left SmbTreeView and openPath drives the right FileTreeView, sharing a lock on this activity
 * with instantiateItem. Either pane stays null until its page is built, so updates made before
 * then are only recorded, and instantiateItem replays them.
 */
package org.test.flashtest.browser.smb;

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

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;

import fileutil.FilePathUtil;
import app.mount.StorageHelper;
import app.bitmapcache.ViewerSettings;
import app.imageload.SmbFileItem;
import app.imageload.SmbSession;
import tasks.TaskThread;
import app.smb.tree.FileTreeView;
import app.smb.tree.SmbTreeView;

/**
 * smb ViewPager wrap
 */
public class SmbFileBrowserWrapperAct extends ActivityGroup {

	private CustomViewPager viewPager;
	private WrapperPagerAdapter pagerAdapter;
	private View browserView;
	private SmbTreeView leftPane;
	private FileTreeView rightPane;
	private LocalActivityManager activityManager;
	
	/**
	 * Local storage root paths filled by loadRoots; openPath takes the first entry that matches,
	 * so the order here decides which root wins.
	 */
	private ArrayList rootPaths = new ArrayList();

	/**
	 * Root and path last opened in the right pane, replayed when page 2 is built.
	 */
	private String lastRoot, lastPath;

	/**
	 * currentPath, currentRoot and selectedItem hold the left pane's state; the path starts at the
	 * session URL.
	 */
	private String currentPath;
	private String currentRoot;
	private SmbFileItem selectedItem;
	
	private void findViews() {
		viewPager = (CustomViewPager) findViewById(R.id.viewPager);
	}

	/**
	 * Keeps only volumes that exist on disk, then appends "/" if no volume already gave it. With
	 * one mounted volume and one missing, rootPaths ends as that volume's path followed by "/".
	 */
	private void loadRoots() {
		StorageHelper.refresh();
		
		for (int i = 0; i < ViewerSettings.storageVolumes.size(); i++) {
			File folder = (File) ViewerSettings.storageVolumes.get(i);
			if (folder.exists()) {
				rootPaths.add(FilePathUtil.toPath(folder));
			}
		}

		if (!rootPaths.contains("/")) {
			rootPaths.add("/");
		}
	}

	/**
	 * The worker is started here, before any pane can queue loading work; path and root both start
	 * at the share URL.
	 */
	private void initPaths() {
		TaskThread.init();
		TaskThread.getInstance().startWorker();

		currentPath = SmbSession.getInstance().getUrl();
		currentRoot = SmbSession.getInstance().getUrl();
	}

	/**
	 * Sends keys such as Back to the embedded browser's window so it handles them first; any other
	 * case falls back to the group's default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (this.getLocalActivityManager().getCurrentActivity() != null) {
			Activity a = this.getLocalActivityManager().getCurrentActivity();
			if (a != null && a.getWindow() != null && a.getWindow().getCallback() != null) {
				if (a instanceof SmbFileBrowserAct2) {
					return a.getWindow().getCallback().dispatchKeyEvent(event);
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns null while the current embedded activity is absent or of another type.
	 */
	public SmbFileBrowserAct2 getSmbBrowser() {
		Activity a = this.getLocalActivityManager().getCurrentActivity();
		if (a instanceof SmbFileBrowserAct2) {
			return (SmbFileBrowserAct2) a;
		}
		return null;
	}

	public CustomViewPager getViewPager() {
		return viewPager;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate for it to take effect.
		if (ViewerSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		
		super.onCreate(savedInstanceState);
		
		// requestFeature must come before setContentView, or the window rejects it.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.fc_main_wrapper_layout);
		
		this.activityManager = this.getLocalActivityManager();
		
		// Paths and roots must be ready before the pager is set up, since instantiateItem reads
		// them.
		initPaths();
		loadRoots();
		
		Intent intent = new Intent(this, SmbFileBrowserAct2.class);
		// The decor view of the started activity becomes page 1, so it must exist before
		// setupViewPager.
		Window w = activityManager.startActivity("SmbFileBrowserAct2", intent);
		browserView = w.getDecorView();
		findViews();
		setupViewPager();
	}

	@Override
	protected void onDestroy() {
		// Stops the worker and cancels loading in whichever panes were built.
		super.onDestroy();
		TaskThread.getInstance().stop(true);
		if (leftPane != null) {
			leftPane.cancelLoading();
		}
		if (rightPane != null) {
			rightPane.cancelLoading();
		}
	}

	public void openPath(File f, boolean f_loaded, boolean now_opened) {
		String dirName = "";

		// Resolves the root: an exact match in rootPaths first, else the first root that prefixes
		// the path. With roots ["/storage/emulated/0", "/"], "/storage/emulated/0/DCIM" matches no
		// entry exactly, takes the first root by prefix, and isRoot stays false. If nothing
		// matches, dirName stays empty.
		String newRoot = FilePathUtil.toPath(f);
		boolean isRoot = false;
		for (int i = 0; i < rootPaths.size(); i++) {
			if (((String) rootPaths.get(i)).equals(newRoot)) {
				isRoot = true;
				dirName = (String) rootPaths.get(i);
				break;
			}
		}
		if (!isRoot) {
			for (int i = 0; i < rootPaths.size(); i++) {
				if (newRoot.startsWith(((String) rootPaths.get(i)))) {
					dirName = (String) rootPaths.get(i);
					break;
				}
			}
		}

		synchronized (this) {
			if (!TextUtils.isEmpty(lastRoot) && !TextUtils.isEmpty(dirName)) {
				// When moving to a shorter root (lastRoot "/storage/emulated/0", dirName "/"), the
				// pane first loads the new root itself as a root entry.
				if (lastRoot.length() > dirName.length() && rightPane != null) {
					rightPane.showDirInfo(dirName);
					rightPane.loadDirectory(dirName, true, true, now_opened);
				}
			}

			// Recorded even when the right pane is not built yet, so instantiateItem can replay
			// them.
			lastRoot = dirName;
			lastPath = newRoot;

			if (rightPane != null) {
				rightPane.showDirInfo(lastRoot);
				rightPane.loadDirectory(lastPath, true, isRoot, now_opened);
			}
		}
	}

	public void selectItem(SmbFileItem currentListedFile, String newPath, boolean onlyShow, boolean f_loaded) {
		String newRoot = currentListedFile.url;

		// The selection is a root when the new path equals the item's own URL.
		boolean isRoot = newPath.equals(newRoot);
		selectedItem = currentListedFile;

		synchronized (this) {
			currentPath = newPath;
			currentRoot = newRoot;

			// Without a left pane only the state changes; instantiateItem later queues
			// selectedItem.
			if (leftPane != null) {
				leftPane.updateCurrentDir(newPath);
				leftPane.queueRequest(currentListedFile, true, isRoot, f_loaded);
			}
		}
	}

	private void setupViewPager() {
		pagerAdapter = new SmbFileBrowserWrapperAct.WrapperPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// Opens on the browser page without animation.
		viewPager.setCurrentItem(1, false);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				try {
					// On a side page, drag-and-drop is turned off in both browser panels;
					// returning to the middle page turns it back on.
					if (position == 0 || position == 2) {
						//left wing show
						SmbFileBrowserAct2 a = getSmbBrowser();
						if (a != null) {
							a.leftPanel.getListView().setEnableDragAndDrop(false);
							a.rightPanel.getListView().setEnableDragAndDrop(false);
						}
					} else {
						SmbFileBrowserAct2 a = getSmbBrowser();
						if (a != null) {
							a.leftPanel.getListView().setEnableDragAndDrop(true);
							a.rightPanel.getListView().setEnableDragAndDrop(true);
						}
					}
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		});
	}

	/**
	 * Fixed three-page adapter; pages are plain Views, so the page object and its view are the
	 * same.
	 */
	private class WrapperPagerAdapter extends PagerAdapter implements View.OnClickListener {
		private LayoutInflater inflater;

		public WrapperPagerAdapter(Context ctx) {
			inflater = LayoutInflater.from(ctx);
		}

		/**
		 * Removes the view only; the pane objects remain in the fields until the page is built
		 * again.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public float getPageWidth(int position) {
			// Side pages take 80% of the pager width, so part of the neighbouring page remains
			// visible.
			if (position == 0 || position == 2) {
				return 0.8f;
			}
			return 1f;
		}

		@Override
		public Object instantiateItem(View container, int position) {

			View mView = null;
			// Shares the lock with openPath and selectItem so a pane is not built while the paths
			// it reads are changing.
			synchronized (SmbFileBrowserWrapperAct.this) {
				if (position == 0) {
					ViewGroup group = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
					mView = group;
					try {
						leftPane = new SmbTreeView(SmbFileBrowserWrapperAct.this, group, 1, currentPath);

						// Replays the last selection so a rebuilt left pane shows the same item.
						if (selectedItem != null) {
							leftPane.queueRequest(selectedItem, true, currentPath.equals(selectedItem.url), false);
						}
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				} else if (position == 1) {
					mView = browserView;
				} else if (position == 2) {
					ViewGroup group = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing, null);
					mView = group;
					// Page 2 uses the same wing layout, rooted at lastRoot and loading lastPath;
					// it counts as a root when the two are equal.
					rightPane = new FileTreeView(SmbFileBrowserWrapperAct.this, group, 2, lastRoot);
					rightPane.loadDirectory(lastPath, true, lastRoot.equals(lastPath), false);
				}
			}

			((ViewPager) container).addView(mView, 0);

			return mView;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void onClick(View v) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// The adapter saves no state, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
