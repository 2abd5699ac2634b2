/*
 * Shows, in a swipeable full-screen pager, the device photos whose MediaStore DATE_TAKEN falls
 * within one calendar month. onCreate reads the Year, Month and ID extras, turns them into a
 * half-open millisecond range, and starts three image loader threads. It then starts
 * LoadItemsTask, which builds the pager adapter, reads saved bucket filters, queries MediaStore in
 * the background and attaches the adapter on completion. Page selection updates the date and page
 * labels, currentPath and currentHasNote, which the popup and options menu actions read. Zoom
 * changes go through ZoomHandler to show a scale label on the page for three seconds. onDestroy
 * stops the task, shuts down the loaders and clears queued messages.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.bitmapcache.ViewerSettings;
import app.file.DocumentFileUtils;
import app.settings.AppPrefs;
import pager.FragmentPagerBase;
import note.NoteDialogs;
import note.StringTokenizer2;
import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageDetailFragment;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
import org.dalvero.zipperplus.photocalendar.fastloader.ViewerCallback;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.MemoryUtil;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;

public class ShowMonthDetailFastActivity extends BaseShowDetailFastActivity implements DialogInterface.OnCancelListener, ViewerCallback, View.OnClickListener {

	private GalleryViewPager viewPager;
	public PhotoPagerAdapter pagerAdapter;
	private TextView infoTv;
	private TextView pageTv;
	private CustomHiddenMenuImageView hiddenMenuButton;

	private ProgressDialog progressDialog;
	private PhotoItem initialItem;
	private int year;
	private int month;
	/**
	 * Epoch millis of the first instant of the requested month in local time; with end it forms
	 * the half-open DATE_TAKEN range start <= t < end used by loadItems.
	 */
	private long start;
	/**
	 * First instant of the following month; for Month 12 the month index 12 passed to Date rolls
	 * over into January of the next year.
	 */
	private long end;
	/**
	 * Parsed from the ID extra and copied into initialItem.id, which loadItems compares with each
	 * row's _ID to choose the starting page.
	 */
	private int albumId;
	private String currentPath;
	private boolean currentHasNote;
	/**
	 * Bucket display names loaded from shared preferences by the background task; loadItems only
	 * restricts the query when this holds between 1 and 19 names.
	 */
	private HashSet checkedFilters;
	/**
	 * Decode size passed to every loader thread; onCreate raises it to 1600 when more than 50 MB
	 * is reported available.
	 */
	private int imageSize = 1024;

	/**
	 * Pool handed out in turn by nextLoader; every slot is filled and started in onCreate and shut
	 * down in onDestroy.
	 */
	private ImageLoaderThread[] loaderThreads = new ImageLoaderThread[3];
	private int nextThreadIndex = 0;
	private LoadItemsTask loadTask;
	/**
	 * Restored from the pref_screen_rotate_key preference and rewritten by onRotationChanged.
	 */
	private int screenRotation = 0;
	private boolean darkTheme = false;

	/**
	 * Message codes understood by ZoomHandler; both are removed from the queue in onDestroy.
	 */
	private static final int MSG_SHOW_TEXT = 1;
	private static final int MSG_HIDE_FRAG_TEXT = 2;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentUtils.applyLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// A missing Year, Month or ID extra finishes the activity before any view, loader thread
		// or task is created.
		if (extras.containsKey("Year") == false) {
			finish();
			return;
		}
		String yearStr = extras.getString("Year");

		if (extras.containsKey("Month") == false) {
			finish();
			return;
		}
		String monthStr = extras.getString("Month");

		if (extras.containsKey("ID") == false) {
			finish();
			return;
		}
		String idStr = extras.getString("ID");

		try {
			int tmpYear = Integer.parseInt(yearStr);
			int tmpMonth = Integer.parseInt(monthStr);
			int tmpAlbumId = Integer.parseInt(idStr);
			this.year = tmpYear;
			this.month = tmpMonth;
			this.albumId = tmpAlbumId;

			// Date months are zero-based, so tmpMonth-1 is the requested month and tmpMonth is the
			// month after it.
			Date start = new Date(tmpYear-1900, tmpMonth-1, 1);
			Date end = new Date(tmpYear-1900, tmpMonth, 1);

			this.start = start.getTime();
			this.end = end.getTime();

			// Only the id of this item is used, as the match key for the starting page.
			PhotoItem ii = new PhotoItem(this.albumId,"", "", "", false, null);

			initialItem = ii;

		} catch (Exception e) {
			AppLog.logThrowable(e);
			finish();
			return;
		}
		darkTheme = ThemeUtils.isLightTheme(this);
		setContentView(R.layout.show_album_detailpage_fast);

		viewPager = (GalleryViewPager)findViewById(R.id.gallery);
		infoTv = (TextView)findViewById(R.id.infoTv);
		pageTv = (TextView)findViewById(R.id.pageTv);
		infoLayout = (ViewGroup)findViewById(R.id.pageInfoLayout);

		int titleColor = ColorUtil.getTitleColor(this);
		infoTv.setTextColor(titleColor);
		hiddenMenuButton = (CustomHiddenMenuImageView)findViewById(R.id.hiddenMenuButton);
		hiddenMenuButton.setOnClickListener(this);

		// The 30 dp slide only runs when the layout leaves the hidden menu button visible.
		if (hiddenMenuButton.getVisibility() != View.GONE) {
			int maxTopMargin = (int) DensityUtil.dipToPx(this, 30);
			hiddenMenuButton.slideToTopMargin(maxTopMargin);
		}
		viewPager.setContainer(this);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				PhotoItem itm = (PhotoItem)pagerAdapter.getItemInfo(position);
				if(itm != null) {
					if (TextUtils.isEmpty(itm.date)) {
						infoTv.setText(getString(R.string.ph_album_unknown_date));
					} else {
						infoTv.setText(itm.date);
					}
					// position is zero-based, so the first of 12 pages shows ( 1/12 ).
					pageTv.setText("( "+(position+1)+"/"+pagerAdapter.getCount()+" )");
					currentPath = itm.path;
					// The JPEG flag stands in for note support: onPrepareOptionsMenu shows the
					// note items only when it is true.
					currentHasNote = itm.isJpeg;
					scheduleAutoHide();
					showInfoLayout();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// When the app instance is unavailable, the smaller 1024 size is kept.
		if (ImageViewerApp.getInstance() != null) {
			if (MemoryUtil.getAvailableMemoryMb(ImageViewerApp.getInstance()) > 50) {
				imageSize = 1600;
			} else {
				imageSize = 1024;
			}
		} else {
			imageSize = 1024;
		}
		for (int i = 0; i < loaderThreads.length; i++) {
			loaderThreads[i] = new ImageLoaderThread(this, imageSize);
			loaderThreads[i].start();
		}

		checkedFilters = new HashSet();

		// The adapter is created in onPreExecute, items are loaded in doInBackground, and the
		// pager is attached in onPostExecute, which also dismisses the spinner shown below.
		loadTask = new LoadItemsTask();
		loadTask.startTask(new Void[]{null});

		showProgress(getString(R.string.msg_wait_a_moment));

		// The handler is assigned after the task starts; onZoomChanged checks it for null before
		// posting.
		handler = new ZoomHandler(this);
		screenRotation = AppPrefs.getIntPrefOr(this, "pref_screen_rotate_key", screenRotation);
	}

	/**
	 * Holds the activity only through a WeakReference, so a delayed message does not keep a
	 * destroyed activity reachable; messages are dropped once the activity is gone or finishing.
	 */
	static class ZoomHandler extends Handler {
		WeakReference activityRef;

		ZoomHandler(ShowMonthDetailFastActivity activity) {
			this.activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ShowMonthDetailFastActivity activity = (ShowMonthDetailFastActivity)activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				try {
					switch (msg.what) {
						// Shows the zoom text and controls on page arg1, then queues a hide for
						// the same page 3000 ms later.
						case MSG_SHOW_TEXT:
							if (msg.obj instanceof String) {
								String zoomText = (String)msg.obj;
								if (!TextUtils.isEmpty(zoomText)) {
									activity.setFragmentText(zoomText, msg.arg1);
									activity.setFragmentHighlight(true, msg.arg1);
									// setFragmentHighlight has just removed any pending hide, so
									// each new zoom label restarts the three second timer.
									this.sendMessageDelayed(this.obtainMessage(MSG_HIDE_FRAG_TEXT, msg.arg1, 0), 3000L);
								}
							}
							break;
						case MSG_HIDE_FRAG_TEXT:
							activity.setFragmentHighlight(false, msg.arg1);
					}
				} catch (Exception ex) {
					AppLog.logThrowable(ex);
				}
			}

		}
	}

	/**
	 * Returns null when the adapter does not exist yet or when the page at position is not
	 * instantiated, because destroyItem drops fragments from the adapter's map.
	 */
	private ImageDetailFragment getPageFragment(int position) {
		ImageDetailFragment fragment = null;

		try {
			if (this.pagerAdapter != null) {
				fragment = (ImageDetailFragment)this.pagerAdapter.getFragmentAt(position);
			}
		} catch (Exception ex) {
			AppLog.logThrowable(ex);
		}

		return fragment;
	}

	/**
	 * Nulls the field even if dismiss throws, so a later showProgress can create a new dialog.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			}
			progressDialog = null;
		}
	}

	/**
	 * Does nothing while a dialog already exists; the dialog cannot be cancelled by the user.
	 */
	private void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = ProgressDialogs.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}

	/**
	 * Routes popup menu choices through the same handler as the options menu.
	 */
	private boolean onPopupItemClicked(MenuItem item) {
		this.onOptionsItemSelected(item);
		return true;
	 }

	 private void showPopupMenu(View v) {
		PopupMenu popup = null;
		if (!darkTheme && DocumentFileUtils.isAtLeastNougat()) {
			ContextThemeWrapper cw = new ContextThemeWrapper( this, R.style.AC_Dark_PopupMenu);
			popup = new PopupMenu(cw, v);
		} else {
			popup = new PopupMenu(this, v);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return onPopupItemClicked(item);
			}
		});

		popup.inflate(R.menu.album_detail_menu);
		// Running onPrepareOptionsMenu on the popup's menu applies the same JPEG-only visibility
		// to the note items.
		onPrepareOptionsMenu(popup.getMenu());
		popup.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
		if (loadTask != null) {
			loadTask.stopTask();
		}
		if (loaderThreads != null) {
			for (int i = 0; i < loaderThreads.length; i++) {
				// threads are not created when onCreate finished early
				if (loaderThreads[i] != null) {
					loaderThreads[i].shutdown(false);
				}
			}
		}
		// Clearing queued messages and then nulling the handler makes onZoomChanged ignore any
		// zoom callbacks that arrive late.
		if (handler != null) {
			handler.removeMessages(MSG_SHOW_TEXT);
			handler.removeMessages(MSG_HIDE_FRAG_TEXT);
		}
		handler = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.album_detail_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Both note items are hidden unless the current page is a JPEG.
		menu.findItem(R.id.menu_shownote).setVisible(currentHasNote);
		menu.findItem(R.id.menu_editnote).setVisible(currentHasNote);
		return true;
	}

	/**
	 * Every action needs currentPath, which is only set by onPageSelected; an empty or null path
	 * makes every action a no-op.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_send:
				if (!TextUtils.isEmpty(currentPath)) {
					File f = new File(currentPath);
					FileIntentUtils.shareFile(this, f, "");
				}
				break;
			case R.id.menu_editnote:
				if (!TextUtils.isEmpty(currentPath)) {
					NoteDialogs.editNote(this, currentPath);
				}
				break;
			case R.id.menu_shownote:
				if (!TextUtils.isEmpty(currentPath)) {
					NoteDialogs.showNoteDetail(this, currentPath);
				}
				break;
			case R.id.menu_fileinfo:
				if (!TextUtils.isEmpty(currentPath)) {
					NoteDialogs.showFileDetail(this, currentPath);
				}
				break;
			// Opens the file browser at the file's folder, focused on the file, and closes this
			// viewer; a file that no longer exists does nothing.
			case R.id.menu_open_filepos:
				if (!TextUtils.isEmpty(currentPath)) {
					File curFile = new File(currentPath);
					if(curFile.exists()){
						Intent intent = new Intent(this, ScrollMain.class);
						intent.putExtra("browserroot",  curFile.getParentFile().getAbsolutePath());
						intent.putExtra("startpath", curFile.getParentFile().getAbsolutePath());
						intent.putExtra("file_to_focus", curFile.getName());
						this.startActivity(intent);
						finish();
					}
				}
				break;
		}
		return true;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	private ZoomHandler handler;

	private void setFragmentText(String text, int position) {
		ImageDetailFragment fragment = getPageFragment(position);
		if (fragment != null) {
			fragment.setZoomText(text);
		}
	}

	/**
	 * Removes any pending hide first, so an explicit show or hide is not undone by an older queued
	 * message.
	 */
	private void setFragmentHighlight(boolean v, int position) {
		handler.removeMessages(MSG_HIDE_FRAG_TEXT);
		ImageDetailFragment fragment = getPageFragment(position);
		if (fragment != null) {
			fragment.setControlsVisible(v);
		}
	}

	@Override
	public void onZoomChanged(float scale, int position) {
		// 확대 비율이 변경된 경우에 텍스트로 보여주기 위해.
		if (handler != null) {
			// Dropping queued messages means rapid zooming shows only the latest scale.
			handler.removeMessages(MSG_SHOW_TEXT);
			handler.removeMessages(MSG_HIDE_FRAG_TEXT);
			// Adding 0.05 before truncating rounds to one decimal: a scale of 1.26 gives (int)13.1
			// = 13, then 1.3f, shown as "x1.3".
			Message msg = handler.obtainMessage(MSG_SHOW_TEXT, "x" + (int)((scale + 0.05) * 10) / 10f);
			msg.arg1 = position;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Hands out loaders round-robin as 0, 1, 2, 0, and so on; locking on the activity keeps the
	 * wrap check and the increment together.
	 */
	@Override
	public ImageLoaderThread nextLoader() {
		// 이미지를 표시할 쓰레드를 선택해 준다.
		synchronized (this) {
			if (nextThreadIndex >= loaderThreads.length) {
				nextThreadIndex = 0;
			}
			return loaderThreads[nextThreadIndex++];
		}
	}

	/**
	 * Persists the rotation as the default and records it for the page's path, so getItem passes
	 * it on when that page's fragment is created again.
	 */
	@Override
	public void onRotationChanged(int newRotation, int position) {
		screenRotation = newRotation;
		AppPrefs.putIntPref(this, "pref_screen_rotate_key", newRotation);
		if (pagerAdapter != null) {
			pagerAdapter.setRotation(newRotation, position);
		}
	}

	@Override
	public void onClick(View v) {
		if (hiddenMenuButton == v) {
			try {
				if (ViewerSettings.getInstance().vibrateOnHiddenMenuClick) {
					MemoryUtil.vibrateShort();
				}
				showPopupMenu(v);
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
			} catch (Error err) {
				AppLog.logThrowable(err);
			}
		}
	}

	/**
	 * Keeps the photo list and a position-to-fragment map that instantiateItem fills and
	 * destroyItem empties, so getPageFragment only finds live pages.
	 */
	private class PhotoPagerAdapter extends FragmentPagerBase {
		/**
		 * Set by stopTask and checked before each cursor row, so a cancelled load stops early with
		 * the rows read so far.
		 */
		public boolean stopped = false;
		/**
		 * Index of the row whose id matched initialItem.id; it stays 0 when nothing matches.
		 */
		public int currentPosition = 0;
		private SparseArray fragments = new SparseArray();
		/**
		 * Keyed by item path, not id; values are rotations chosen by the user.
		 */
		private HashMap rotationsById = new HashMap();
		public ArrayList items = new ArrayList();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns null for out-of-range positions instead of throwing.
		 */
		public Object getItemInfo(int position) {
			if (position >= 0 && position < this.getCount()) {
				return this.items.get(position);
			}

			return null;
		}

		public Fragment getFragmentAt(int position) {
			return (Fragment)this.fragments.get(position);
		}

		/**
		 * Runs on the background thread from doInBackground and rebuilds items from scratch on
		 * each call.
		 */
		public void loadItems() {
			this.items.clear();

			ContentResolver resolver = ShowMonthDetailFastActivity.this.getContentResolver();
			String[] projection = new String[]{MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE};
			
			// Both bounds are passed as quoted, escaped strings, giving the half-open month range.
			String selection = MediaStore.Images.ImageColumns.DATE_TAKEN+" >= "+DatabaseUtils.sqlEscapeString(String.valueOf(start))+" AND "+MediaStore.Images.ImageColumns.DATE_TAKEN+" < "+DatabaseUtils.sqlEscapeString(String.valueOf(end));
			String filteredSelection = selection;
			// For buckets A and B this appends " AND ( bucket_display_name = 'A' OR
			// bucket_display_name = 'B' )"; with no names, or 20 or more, only the month range
			// applies.
			if (checkedFilters.size()>0 && checkedFilters.size() < 20) {
				StringBuilder sb = new StringBuilder();
				Iterator it = checkedFilters.iterator();
				while (it.hasNext()) {
					sb.append(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
					.append(" = ").append(DatabaseUtils.sqlEscapeString((String) it.next()));
					if (it.hasNext())
						sb.append(" OR ");
				}
				if (sb.length() > 0) {
					filteredSelection += " AND ( ";
					filteredSelection += sb.toString();
					filteredSelection += " )";
				}
			}
			// If the filtered query throws, the plain month query is retried once; an exception
			// from the retry is not caught here.
			Cursor cur = null;
			try {
				cur = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, filteredSelection, MediaStore.Images.ImageColumns.DATE_TAKEN+" DESC");
			} catch (Exception ex) {
				AppLog.logThrowable(ex);
				// retry without the bucket filter
				cur = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, MediaStore.Images.ImageColumns.DATE_TAKEN+" DESC");
			}
			
			if (cur != null) {
				int columnIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				int columnIndexData = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				int columnIndexDatetaken = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
				int columnMimetype = cur.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
				
				try {
					int currentIndex = 0;
					// Rows arrive newest first because of the DATE_TAKEN DESC order.
					while (cur.moveToNext() && !stopped) {
						String path = cur.getString(columnIndexData);
						int id = cur.getInt(columnIndex);
						String datetime = cur.getString(columnIndexDatetaken);
						String mimetype = cur.getString(columnMimetype);
						// A null MIME type counts as not JPEG.
						boolean isJpeg = (mimetype != null) ? mimetype.endsWith("jpeg") : false;

						// If DATE_TAKEN cannot be parsed, date stays empty and onPageSelected
						// shows the unknown-date string.
						String date = "";
						try {
							date = ShowMonthDetailFastActivity.this.dateFormat.format(new Date(Long.parseLong(datetime)));
						} catch (Exception ex) {
							AppLog.logThrowable(ex);
						}

						if (ShowMonthDetailFastActivity.this.initialItem.id == id) {
							currentPosition = currentIndex;
						}
						PhotoItem itm = new PhotoItem(id,"", path, date, isJpeg, null);
						items.add(itm);
						++currentIndex;
					}
				} catch (Exception ex) {
					AppLog.logThrowable(ex);
				} catch (OutOfMemoryError oom) {
					AppLog.logThrowable(oom);
					MemoryUtil.requestGarbageCollection();
				}
				try {
					cur.close();
				} catch (Exception ex) {
					AppLog.logThrowable(ex);
				}
			}
		}

		/**
		 * Positions outside the list are ignored.
		 */
		public void setRotation(int rotation, int position) {
			if (position >= 0 && position < items.size()) {
				rotationsById.put(((PhotoItem) items.get(position)).path, rotation);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int position) {
			// -1 is passed when no rotation was recorded for this path.
			Integer tmp = (Integer)this.rotationsById.get(((PhotoItem)this.items.get(position)).path);
			int rotationVal = -1;
			if (tmp != null) {
				rotationVal = tmp;
			}
			return ImageDetailFragment.newInstance(ShowMonthDetailFastActivity.this, ((PhotoItem)this.items.get(position)).path, position, rotationVal);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment)super.instantiateItem(container, position);
			fragments.put(position, fragment);
			return fragment;
		}
	}

	/**
	 * The cancelled flag is checked at each stage, so a stop before or during loading keeps the
	 * adapter from being attached.
	 */
	class LoadItemsTask extends CommonTask<Void, Void, Void> {

		boolean cancelled = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (cancelled)
				return;
			pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		}

		/**
		 * Only the first call has an effect; it also flags the adapter so the cursor loop stops,
		 * and dismisses the spinner on the UI thread unless the activity is finishing.
		 */
		public void stopTask() {
			if (!cancelled) {
				cancelled = true;
				if (pagerAdapter != null) {
					pagerAdapter.stopped = true;
				}

				this.cancel(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing())
							return;
						dismissProgress();
					}
				});
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (cancelled)
				return null;

			// Cleared first so filters from an earlier run do not linger; tokens are split on
			// "!@#$" and empty names are skipped.
			checkedFilters.clear();
			SharedPreferences pref = getSharedPreferences("ShowAlbumActivity",
					Context.MODE_PRIVATE);
			String strFilterPref = pref.getString("checked_filter_pref_key","");
			if (!TextUtils.isEmpty(strFilterPref)) {
				StringTokenizer2 st = new StringTokenizer2(strFilterPref,
						"!@#$");
				while (st.hasMoreTokens()) {
					String bucketName = st.nextToken();
					if (TextUtils.isEmpty(bucketName))
						continue;
					checkedFilters.add(bucketName);
				}
			}
			if (cancelled)
				return null;

			pagerAdapter.loadItems();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismissProgress();
			// The spinner is dismissed even for a cancelled task, before the cancellation check.
			if (cancelled || this.isCancelled())
				return;

			viewPager.setAdapter(pagerAdapter);
			// Keeps two pages on each side of the current one alive.
			viewPager.setOffscreenPageLimit(2);
			viewPager.setCurrentItem(pagerAdapter.currentPosition);
		}
	}

	/**
	 * In every construction shown here, title is passed as an empty string and thumbRef as null.
	 */
	private class PhotoItem {
		public int id;
		public String title;
		public String path;
		public String date;
		public boolean isJpeg;
		public SoftReference thumbRef;

		public PhotoItem(int id, String file, String path, String date, boolean isJpeg, SoftReference thumbRef) {
			this.id = id;
			this.title = file;
			this.path = path;
			this.date = date;
			this.isJpeg = isJpeg;
			this.thumbRef = thumbRef;
		}
	}
}
