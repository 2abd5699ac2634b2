/*
 * Hosts a single fragment in the container chosen by the launch intent: a media file list for a
 * media type index, or the file search page. The navigation drawer stays locked closed. Back is
 * offered first to a BaseFragment, then pops the back stack, and only then falls through to the
 * default. A new intent from the search service clears its notification and flags the search
 * fragment if it is already showing.
 */
package org.test.flashtest.mediafiles;

import search.FileSearchFragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.filelist.BaseFragment;
import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus.R;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.AppLog;

public class MediaFileListActivity extends BaseActivity {
	private final String logTag = MediaFileListActivity.class.getSimpleName();
	private DrawerLayout drawerLayout;

	@Override
	public int getFragmentContainerId() {
		return R.id.fragment;
	}

	/**
	 * Shows and enables the home icon without the up arrow; toolbar is inherited from the base
	 * activity.
	 */
	protected void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
		// A BaseFragment that consumes back stops all further handling, including back-stack pops.
		if (f != null && f instanceof BaseFragment) {
			if (((BaseFragment) f).shouldInterceptBack()) {
				return;
			}
		}

		int back_cnt = getSupportFragmentManager().getBackStackEntryCount();
		AppLog.logDebug(logTag, "getBackStackEntryCount() ->" + back_cnt);
		// If popFragment reports nothing was popped, default back handling runs and normally
		// finishes the activity.
		if (back_cnt > 0) {
			if (popFragment(R.id.fragment)) {
				return;
			}
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atheme_activity_file_list);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

		// Locked closed, so the drawer can be opened neither by swipe nor by edge drag.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		Intent intent = getIntent();
		MediaFileListFragment.MediaType mediaType = null;
		// media_type wins over go_search_page; a missing or negative value leaves mediaType null,
		// and an index past the enum's size throws ArrayIndexOutOfBoundsException.
		if (intent.hasExtra("media_type")) {
			int n = intent.getIntExtra("media_type", -1);
			if (n >= 0) {
				mediaType = MediaFileListFragment.MediaType.values()[n];
			}
		} else if (intent.hasExtra("go_search_page")) {
			if (intent.getBooleanExtra("go_search_page", false)) {
				setupToolbar();
				boolean f = false;
				// A launch from the search service clears its notification and tells the new
				// fragment, via the flag, that it came from there.
				if (intent.getBooleanExtra("exec_from_srv", false)) {
					FullSearchService.cancelSearchNotification(this);
					f = true;
				}

				FileSearchFragment fragment = FileSearchFragment.newInstanceWithExec(f);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.fragment, fragment);
				// Allowing state loss lets the commit go through even if state was already saved,
				// where a plain commit would throw IllegalStateException.
				ft.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions(); // fragment
																		  // transaction이
																		  // 바로 처리되도록
				return;
			}
		}

		// Reached with a null type when neither extra is present, go_search_page is false, or the
		// index was negative; the activity closes without showing anything.
		if (mediaType == null) {
			finish();
			return;
		}

		setupToolbar();

		String title = "";
		String rootPath = "";
		switch (mediaType) {
			case Music:
				title = getString(R.string.music);
				rootPath = "/path/music";
				break;
			case Photo:
				title = getString(R.string.photo);
				rootPath = "/path/photo";
				break;
			case Video:
				title = getString(R.string.video);
				rootPath = "/path/video";
				break;
			case Document:
				title = getString(R.string.document);
				rootPath = "/path/document";
				break;
		}

		// The ordinal is passed rather than the enum, so the fragment must map it back with the
		// same values() order used above.
		MediaFileListFragment fragment = MediaFileListFragment.newInstance(title, rootPath, mediaType.ordinal());

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment, fragment);
		ft.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions(); // fragment
																  // transaction이
																  // 바로 처리되도록
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// Only relaunches flagged from the search service do anything here.
			boolean f = intent.getBooleanExtra("exec_from_srv", false);
			if (f) {
				FullSearchService.cancelSearchNotification(this);
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
				if (fragment instanceof FileSearchFragment) {
					FileSearchFragment sf = (FileSearchFragment) fragment;
					// A new bundle replaces any arguments the fragment had, so only this flag
					// remains; the fragment is not recreated and sees it only where it reads its
					// arguments later.
					Bundle args = new Bundle();
					args.putBoolean("exec_from_srv", true);
					sf.setArguments(args);
				}
			}
		}
	}

}
