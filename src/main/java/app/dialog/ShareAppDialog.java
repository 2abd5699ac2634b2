/*
 * Shows a share dialog with a row of app icons: tapping one sends the file list to that app,
 * long-pressing removes it, and an add button lets the user pick more through an activity picker.
 * showDialog builds the dialog and starts LoadAppsTask. That task fills appEntries in the
 * background from a private text file, or from a fixed package list when the file gives nothing,
 * and then adds one view per entry on the main thread. Picks made before it posts wait in
 * pendingEntries. When wildcard MIME is requested, MimeCheckTask turns it off if every file has
 * the same detected type. Cancel, button clicks and dismissal all call release, which stops the
 * tasks, writes the remaining entries back and drops the context, files and views.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.ActivityPickerDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.naverattach.NaverAttachFileActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.SystemUtils;
import org.test.flashtest.util.Toasts;
import app.settings.AppPrefs;
import app.share.KakaoShareHelper;
import app.file.DocumentFileUtils;
import text.DelimitedList;
import callback.ResultCallback;

/**
 * Serves as the listener for the positive and negative buttons and for cancel. Because release
 * sets context and files to null, one instance supports a single showDialog call.
 */
public class ShareAppDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private Context context;
	private AlertDialog dialog;
	private ArrayList files;
	/**
	 * Set only in showDialog, when the lower-cased locale string equals "ko_kr". It gates the
	 * neutral button and the confirm step used for one package when an icon is tapped.
	 */
	private boolean isKoreanLocale;
	private boolean useWildcardMime;
	/**
	 * Defaults tried in this order only when the saved list gives no entries; only installed
	 * packages that yield a labelled entry are added.
	 */
	private final String[] packageNames = new String[] { "com.kakao.talk", "jp.naver.line.android", "com.android.bluetooth", "com.snapchat.android", "com.facebook.orca", "com.google.android.gm", "com.evernote", };
	private SendClickListener sendClickListener;
	private RemoveClickListener removeClickListener;
	private LoadAppsTask loadAppsTask;
	private MimeCheckTask mimeCheckTask;
	/**
	 * Weak reference to the icon row, set in showDialog and cleared in release; addAppView
	 * dereferences it directly, so it must be set before any entry view is added.
	 */
	private WeakReference containerRef;
	/**
	 * Private file in the app's files directory, one entry per line, written by saveEntries and
	 * read back by loadEntries.
	 */
	private final String entriesFileName = "AppItem_List_Data.txt";
	/**
	 * Order here is the order of the icons in the row; LoadAppsTask fills it in doInBackground,
	 * and onPostExecute then reads it on the main thread.
	 */
	private ArrayList appEntries = new ArrayList();
	/**
	 * Picker results that arrive while LoadAppsTask has not posted yet; onPostExecute merges them
	 * into appEntries and empties this list.
	 */
	private ArrayList pendingEntries = new ArrayList();

	/**
	 * One icon in the row. Equality goes by package name alone, so two activities of the same
	 * package count as the same entry. The removed flag marks entries taken off the row so that
	 * saveEntries skips them.
	 */
	static class AppEntry {
		transient BitmapDrawable icon;
		String label;
		String packageName;
		String activityName;
		boolean removed = false;

		public AppEntry(BitmapDrawable icon, String label, String packageName) {
			this.icon = icon;
			this.label = label;
			this.packageName = packageName;
		}

		public AppEntry(BitmapDrawable icon, String label, String packageName, String activityName) {
			this.icon = icon;
			this.label = label;
			this.packageName = packageName;
			this.activityName = activityName;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof AppEntry) {
				AppEntry ae = (AppEntry) o;
				// For example, entries for "com.a/.Send" and "com.a/.Share" are equal here because
				// both package names are "com.a".
				if (StringUtils.isNotEmpty(this.packageName) && this.packageName.equals(ae.packageName)) {
					return true;
				}
			}
			// With an empty package name this falls back to Object identity.
			return super.equals(o);
		}

		@Override
		public int hashCode() {
			// Keeps the hash consistent with equals: entries with the same non-empty package name
			// get the same hash.
			if (StringUtils.isNotEmpty(this.packageName)) {
				return this.packageName.hashCode();
			}
			return super.hashCode();
		}
	}

	public ShareAppDialog(Context context, ArrayList files, boolean useWildcardMime) {
		this.context = context;
		this.files = files;
		this.useWildcardMime = useWildcardMime;
	}

	/**
	 * Appends the entry's view at the end of the row and tags it with the entry, so the tap and
	 * long-press listeners can recover it; callers then run updateRightBarViews to fix the
	 * dividers.
	 */
	private void addAppView(AppEntry ae) {
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multi_filesend_confirm_dialog_imageitem, null);
		ImageView iv = (ImageView) view.findViewById(R.id.thumbIV);
		iv.setImageDrawable(ae.icon);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((LinearLayout) this.containerRef.get()).addView(view, llp);
		view.setTag(ae);
		view.setOnClickListener(this.sendClickListener);
		view.setOnLongClickListener(this.removeClickListener);
	}

	/**
	 * Returns null when the package is not found, when its label is empty, or when converting the
	 * icon runs out of memory; every failure is logged and none is thrown.
	 */
	private AppEntry buildEntryFromPackage(String packageName) {
		AppEntry ae = null;
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			String label = ai.loadLabel(pm).toString();

			try {
				Drawable drw = pm.getApplicationIcon(ai);
				BitmapDrawable bmpdrw = drw instanceof BitmapDrawable ? (BitmapDrawable) drw : null;
				if (bmpdrw == null) {
					// Icons that are not bitmaps are drawn onto a bitmap of their intrinsic size.
					// If that size is zero or negative, createBitmap throws, the outer catch
					// handles it, and the method returns null.
					Bitmap bitmap = Bitmap.createBitmap(drw.getIntrinsicWidth(), drw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					drw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drw.draw(canvas);
					bmpdrw = new BitmapDrawable(bitmap);
				}

				if (StringUtils.isNotEmpty(label)) {
					ae = new AppEntry(bmpdrw, label, packageName);
				}
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return ae;
	}

	/**
	 * Same as buildEntryFromPackage, but the icon comes from the activity while the label comes
	 * from the application that owns it.
	 */
	private AppEntry buildEntryFromActivity(String packageName, String activityName) {
		AppEntry ae = null;
		PackageManager pm = context.getPackageManager();
		try {
			ActivityInfo activityInfo = pm.getActivityInfo(new ComponentName(packageName, activityName), 0);
			String label = activityInfo.applicationInfo.loadLabel(pm).toString();

			try {
				Drawable drw = activityInfo.loadIcon(pm);

				BitmapDrawable bmpdrw = drw instanceof BitmapDrawable ? (BitmapDrawable) drw : null;
				if (bmpdrw == null) {
					Bitmap bitmap = Bitmap.createBitmap(drw.getIntrinsicWidth(), drw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					drw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drw.draw(canvas);
					bmpdrw = new BitmapDrawable(bitmap);
				}

				if (StringUtils.isNotEmpty(label)) {
					ae = new AppEntry(bmpdrw, label, packageName, activityName);
				}
			} catch (OutOfMemoryError e) {
				AppLog.logThrowable(e);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
		return ae;
	}

	/**
	 * Only NameNotFoundException counts as not installed; any other exception propagates to the
	 * caller.
	 */
	private boolean isPackageInstalled(String packageName) {
		boolean installed = true;

		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}

		return installed;
	}

	// Each line holds "label/##/package/##/activity".
	private void loadEntries(final Context context) {
		InputStream fis = null;
		BufferedReader br = null;
		try {
			// Before the first save there is no file; the exception is caught below, so the list
			// stays empty and the last-executed step is skipped too.
			fis = context.openFileInput(entriesFileName);
			br = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			while ((line = br.readLine()) != null) {
				String packageName = null;
				String activityName = null;
				int nfidx = 0;
				// Fields by position: token 0 is the label (read and dropped), 1 is the package, 2
				// is the activity, and later tokens are ignored; "Mail/##/com.x/##/com.x.Send"
				// gives package com.x and activity com.x.Send.
				DelimitedList dl = new DelimitedList(line, "/##/");
				while (dl.hasMoreTokens()) {
					switch (nfidx) {
						case 0:
							dl.nextToken();
						break;
						case 1:
							packageName = dl.nextToken();
						break;
						case 2:
							activityName = dl.nextToken();
						break;
						default:
						break;
					}
					nfidx++;
				}

				// Skips this app's own package so it never offers itself as a share target.
				if ("org.dalvero.zipperplus".equals(packageName)) {
					continue;
				}

				AppEntry ae = null;
				// A line with an activity builds an activity entry; a line with only a package
				// falls back to the application's icon and label.
				if (StringUtils.isNotEmpty(packageName) && StringUtils.isNotEmpty(activityName)) {
					ae = buildEntryFromActivity(packageName, activityName);
				} else if (StringUtils.isNotEmpty(packageName)) {
					ae = buildEntryFromPackage(packageName);
				}
				if (ae != null) {
					// contains uses the package-name equality, so a later line for a package
					// already listed is dropped.
					if (!appEntries.contains(ae)) {
						appEntries.add(ae);
					}
				}
			}

			// The last launched component goes to the front unless a listed entry matches it.
			// Matching uses endsWith, so a listed entry whose package and activity names end the
			// stored ones counts as present.
			AppEntry lastEntry = ShareAppDialog.loadLastExecutedEntry(context);
			if (lastEntry != null && StringUtils.isNotEmpty(lastEntry.packageName) && StringUtils.isNotEmpty(lastEntry.activityName)) {
				boolean contains = false;
				Iterator it = appEntries.iterator();
				while (it.hasNext()) {
					AppEntry ae = (AppEntry) it.next();
					if (lastEntry.packageName.endsWith(ae.packageName) && lastEntry.activityName.endsWith(ae.activityName)) {
						contains = true;
						break;
					}
				}
				if (!contains) {
					AppEntry ae = buildEntryFromActivity(lastEntry.packageName, lastEntry.activityName);
					if (ae != null) {
						appEntries.add(0, ae);
					}
				}
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * Runs from onCancel, onClick and the dismiss listener, so it can run more than once. Entries
	 * are saved before the list is cleared and the context dropped, unless the load task has not
	 * posted its result yet; a repeat call finds an empty list and saves nothing.
	 */
	private void release() {
		// Keeping the task reference while loading means a later call still tests the same task's
		// posted flag.
		boolean loading = this.loadAppsTask != null && !this.loadAppsTask.posted;
		if (this.loadAppsTask != null) {
			this.loadAppsTask.stopTask();
			if (!loading) {
				this.loadAppsTask = null;
			}
		}
		if (this.mimeCheckTask != null) {
			this.mimeCheckTask.stopTask();
			this.mimeCheckTask = null;
		}
		// Saving and clearing are skipped while the task may still be writing the list, so a
		// partial list is never written out.
		if (!loading && this.appEntries != null && this.appEntries.size() > 0) {
			saveEntries(this.context);
		}
		if (!loading) {
			this.appEntries.clear();
		}
		// The constructor keeps the caller's list, not a copy, so this also empties the list the
		// caller passed in, which MimeCheckTask shares.
		if (this.files != null) {
			this.files.clear();
			this.files = null;
		}
		this.context = null;
		if (this.containerRef != null) {
			this.containerRef.clear();
		}
		if (this.dialog != null) {
			this.dialog.dismiss();
		}
		this.dialog = null;
	}

	/**
	 * Rewrites the whole file with MODE_PRIVATE. With an empty list it returns before opening the
	 * file, so nothing is written.
	 */
	private void saveEntries(final Context context) {
		if (this.appEntries == null || this.appEntries.size() <= 0) {
			return;
		}

		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try {
			fos = context.openFileOutput(entriesFileName, Context.MODE_PRIVATE);
			bw = new BufferedWriter(new OutputStreamWriter(fos));

			// This is the field delimiter that loadEntries splits on; records end with "\n".
			String lineSeparator = "/##/";
			Iterator it = this.appEntries.iterator();
			while (it.hasNext()) {
				AppEntry ae = (AppEntry) it.next();
				// RemoveClickListener already takes removed entries out of the list, so this check
				// is a second guard.
				if (ae.removed) {
					continue;
				}

				StringBuilder sb = new StringBuilder();

				// Null fields are written as empty strings, and the entry itself is updated to
				// hold "".
				if (ae.label == null) {
					ae.label = "";
				}
				sb.append(ae.label).append(lineSeparator);
				if (ae.packageName == null) {
					ae.packageName = "";
				}
				sb.append(ae.packageName).append(lineSeparator);
				if (ae.activityName == null) {
					ae.activityName = "";
				}
				sb.append(ae.activityName);

				String str = sb.toString();
				bw.write(str + "\n");
			}
			bw.flush();
		} catch (Exception e) {
			AppLog.logThrowable(e);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				AppLog.logThrowable(e);
			}
		}
	}

	/**
	 * Shows each item's divider except on the last item, which gets INVISIBLE so it keeps its
	 * space; with three children, items 0 and 1 show it and item 2 hides it. Must run after every
	 * add or remove.
	 */
	private void updateRightBarViews() {
		ViewGroup container = (ViewGroup) this.containerRef.get();
		if (container != null && container.getChildCount() > 0) {
			for (int i = 0; i < container.getChildCount(); i++) {
				boolean rightEndItem = i == container.getChildCount() - 1;

				View view = container.getChildAt(i);
				if (view != null) {
					View rightBarView = view.findViewById(R.id.rightBarView);
					if (rightBarView != null) {
						if (rightEndItem) {
							if (rightBarView.getVisibility() == View.VISIBLE) {
								rightBarView.setVisibility(View.INVISIBLE);
							}
						} else {
							if (rightBarView.getVisibility() != View.VISIBLE) {
								rightBarView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Stores "/##/package/##/class" with an empty first slot, so the positions line up with what
	 * loadLastExecutedEntry reads. Intents without an explicit component are not stored.
	 */
	public static void saveLastExecutedActivity(final Context context, final Intent intent) {
		try {
			ComponentName component = intent.getComponent();
			if (component != null) {
				String text = "/##/" + component.getPackageName() + "/##/" + component.getClassName();
				AppPrefs.putStringPref(context, "last_exe_activity", text);
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}
	}

	/**
	 * Parses the stored text with the same positions as the entries file and returns an entry with
	 * a null icon, only when both package and activity are non-empty; otherwise it returns null.
	 */
	public static AppEntry loadLastExecutedEntry(final Context context) {
		String text = AppPrefs.getStringPref(context, "last_exe_activity");
		if (StringUtils.isNotEmpty(text)) {
			String packageName = null;
			String activityName = null;
			String label = null;
			DelimitedList dl = new DelimitedList(text, "/##/");
			int nfidx = 0;
			while (dl.hasMoreTokens()) {
				switch (nfidx) {
					case 0:
						label = dl.nextToken();
					break;
					case 1:
						packageName = dl.nextToken();
					break;
					case 2:
						activityName = dl.nextToken();
					break;
					default:
					break;
				}
				nfidx++;
			}
			if (StringUtils.isNotEmpty(packageName) && StringUtils.isNotEmpty(activityName)) {
				return new AppEntry(null, label, packageName, activityName);
			}
		}
		return null;
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		release();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The positive button shares every file through FileIntentUtils without choosing a target
		// app; the negative button only dismisses. Both cases then reach release.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				String mimeType = this.useWildcardMime ? "*/*" : "";
				if (this.context != null && this.files != null && this.files.size() > 0) {
					FileIntentUtils.shareFiles(this.context, this.files, mimeType);
				}
				if (this.dialog != null) {
					this.dialog.dismiss();
				}
			}
			break;
			case DialogInterface.BUTTON_NEGATIVE: {
				if (this.dialog != null) {
					this.dialog.dismiss();
				}
			}
			break;
		}
		release();
	}

	public void showDialog(CharSequence title, CharSequence message) {
		try {
			// Needs an exact match, so only the Korean language with the Korea region sets the
			// flag.
			Locale locale = this.context.getResources().getConfiguration().locale;
			if (locale.toString().toLowerCase().equals("ko_kr")) {
				this.isKoreanLocale = true;
			}
		} catch (Exception e) {
			AppLog.logThrowable(e);
		}

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this.context);
		builder.setTitle(title);

		View view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.multi_filesend_confirm_dialog, null);
		builder.setView(view);

		TextView tv = (TextView) view.findViewById(R.id.messageTv);
		tv.setText(message);

		// Builds the same share intent used for sending and lets the user pick a handling
		// activity; the callback gets [package, activity].
		ImageButton btn = (ImageButton) view.findViewById(R.id.addAppBtn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mimeType = ShareAppDialog.this.useWildcardMime ? "*/*" : "";
				final Intent intent = FileIntentUtils.buildShareIntent(ShareAppDialog.this.context, ShareAppDialog.this.files, mimeType);
				new ActivityPickerDialog().pickActivity(ShareAppDialog.this.context, intent, new ResultCallback() {

					public void run(String[] result) {
						try {
							if (result != null && result.length == 2) {
								AppEntry ae = buildEntryFromActivity(result[0], result[1]);
								if (ae != null) {
									boolean contains = false;
									// While the load task is still filling the list, picks wait in
									// pendingEntries and are merged when it posts its result.
									boolean loading = loadAppsTask != null && !loadAppsTask.posted;
									if (loading) {
										contains = pendingEntries.contains(ae);
									} else if (appEntries.size() > 0) {
										contains = appEntries.contains(ae);
									}
									// The toast appears only when a new entry was accepted,
									// whether it was added to the row or queued.
									if (!contains) {
										if (loading) {
											pendingEntries.add(ae);
										} else {
											appEntries.add(ae);
											addAppView(ae);
											updateRightBarViews();
										}
										Toasts.showToastDuration(context, context.getString(R.string.msg_long_clock_delete_icon), Toast.LENGTH_SHORT);
									}
								}
							}
						} catch (Exception e) {
							AppLog.logThrowable(e);
						}
					}

					@Override
					public void run(Object obj) {
						// Adapts the generic callback by casting the result to a String array and
						// passing it to the overload above.
						String[] result = (String[]) obj;
						run(result);
					}

				});
			}
		});

		// The row reference is set before the dialog is shown and before the load task starts, so
		// onPostExecute can find it.
		LinearLayout container = (LinearLayout) view.findViewById(R.id.appContainerLayout);
		this.containerRef = new WeakReference(container);

		// buttons
		builder.setPositiveButton(R.string.menu_item_send, this);
		builder.setNegativeButton(R.string.cancel, this);
		// The neutral button is added only for the Korean locale on Lollipop or later.
		if (this.isKoreanLocale && DocumentFileUtils.isAtLeastLollipop()) {
			builder.setNeutralButton("네이버메일", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						boolean useWildcardMime = ShareAppDialog.this.useWildcardMime;
						// Copies the file list into the activity's static list before starting it,
						// replacing anything left there from before.
						NaverAttachFileActivity.pendingShareFiles.clear();
						NaverAttachFileActivity.pendingShareFiles.addAll(ShareAppDialog.this.files);

						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND_MULTIPLE);
						intent.setClass(ShareAppDialog.this.context, NaverAttachFileActivity.class);
						ShareAppDialog.this.context.startActivity(intent);
					} catch (Exception e) {
						Toasts.showResToast(ShareAppDialog.this.context, R.string.msg_no_found_launcher);
						AppLog.logThrowable(e);
					}
				}
			});
			// Puts the mail icon on the neutral button once the dialog is shown.
			ImageViewerApp.instance.mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The 100 ms delay gives the dialog time to be created and shown; the null
					// check covers a release that has already run.
					if (dialog != null) {
						TextView theNaverMailBtn = (TextView) dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
						if (theNaverMailBtn != null) {
							Drawable drw = ResourcesCompat.getDrawable(context.getResources(), R.drawable.naver_mail, null);
							int h = drw.getIntrinsicHeight();
							drw.setBounds(0, 0, drw.getIntrinsicWidth(), h);
							theNaverMailBtn.setCompoundDrawables(drw, null, null, null);
							// The leading space separates the icon from the button text.
							theNaverMailBtn.setText(" " + theNaverMailBtn.getText());
						}
					}
				}
			}, 100);
		}

		// Every dismissal, from a button, an icon tap or elsewhere, ends in release through this
		// listener.
		this.dialog = builder.create();
		this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				release();
			}
		});
		this.dialog.show();

		// The listeners are created before the load task starts; addAppView attaches them, and it
		// runs only in onPostExecute or the picker callback.
		this.sendClickListener = new SendClickListener();
		this.removeClickListener = new RemoveClickListener();
		this.loadAppsTask = new LoadAppsTask();
		this.loadAppsTask.startTask(new Void[] { null });

		// The type check runs only when wildcard MIME was requested, since all it can do is turn
		// that off.
		if (this.useWildcardMime) {
			this.mimeCheckTask = new MimeCheckTask(this.files, ShareAppDialog.this);
			this.mimeCheckTask.startTask(new Void[] { null });
		}
	}

	/**
	 * A tap builds the share intent limited to the entry's package, opens a chooser, and always
	 * dismisses the dialog afterwards.
	 */
	class SendClickListener implements View.OnClickListener {

		private void sendTo(final Context context, final Intent intent, final String fname, int fileCount, final String packageLabel) {
			String msg = context.getString(R.string.popup_menitem_sendto);
			// One file "a.txt" gives "<msg> (a.txt)"; three files with "a.txt" first give "<msg>
			// (a.txt ... )".
			String info = fileCount == 1 ? msg + " (" + fname + ")" : msg + " (" + fname + " ... )";
			context.startActivity(Intent.createChooser(intent, info));

			msg = String.format(context.getString(R.string.msg_send_to_app), packageLabel);
			Toasts.showToastDuration(context, msg, Toast.LENGTH_LONG);
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof AppEntry) {
				final AppEntry entry = (AppEntry) tag;
				String mimeType = ShareAppDialog.this.useWildcardMime ? "*/*" : "";
				Intent intent = FileIntentUtils.buildShareIntent(ShareAppDialog.this.context, ShareAppDialog.this.files, mimeType);
				intent.setPackage(entry.packageName);
				// For the first default package with a text/plain intent and a single file, the
				// intent is rebuilt while the app-wide strictModeDisabled flag is false; the
				// finally block sets it back to true even if the rebuild throws.
				if ("com.kakao.talk".equals(intent.getPackage()) && "text/plain".equals(intent.getType())) {
					if (ShareAppDialog.this.files.size() == 1 && ImageViewerApp.instance.strictModeDisabled) {
						try {
							ImageViewerApp.instance.strictModeDisabled = false;
							intent = FileIntentUtils.buildShareIntent(ShareAppDialog.this.context, ShareAppDialog.this.files, mimeType);
						} finally {
							ImageViewerApp.instance.strictModeDisabled = true;
						}
					}
				}
				// Takes the first file's name for the chooser title, so at least one file must be
				// present.
				final String fname = ((File) ShareAppDialog.this.files.get(0)).getName();
				final int fcount = ShareAppDialog.this.files.size();
				try {
					// In the Korean locale that package first gets the helper's confirm dialog,
					// which calls back with a Context that sendTo then uses.
					if (ShareAppDialog.this.isKoreanLocale && "com.kakao.talk".equals(intent.getPackage())) {
						final Intent sendIntent = intent;
						new KakaoShareHelper().showSendConfirmDialog(ShareAppDialog.this.context, ShareAppDialog.this.files, new ResultCallback() {

							public void sendToContext(Context context) {
								try {
									sendTo(context, sendIntent, fname, fcount, entry.label);
								} catch (Exception e) {
									AppLog.logThrowable(e);
								}
							};

							@Override
							public void run(Object obj) {
								Context context = (Context) obj;
								sendToContext(context);
							}
						});
					} else {
						sendTo(ShareAppDialog.this.context, intent, fname, fcount, entry.label);
					}
				} catch (Exception e) {
					Toasts.showResToast(ShareAppDialog.this.context, R.string.msg_no_found_launcher);
					AppLog.logThrowable(e);
				}
			}
			// Dismissing here runs release through the dismiss listener, which empties files,
			// right after the intent has been built or handed to the helper.
			if (ShareAppDialog.this.dialog != null) {
				ShareAppDialog.this.dialog.dismiss();
			}
		}
	}

	/**
	 * A long press removes the tapped view and its entry, updates the dividers and vibrates.
	 * Returning true consumes the press, so no click follows.
	 */
	class RemoveClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof AppEntry) {
				AppEntry entry = (AppEntry) tag;
				ViewGroup container = (ViewGroup) ShareAppDialog.this.containerRef.get();
				if (container != null) {
					for (int i = 0; i < container.getChildCount(); i++) {
						View cview = container.getChildAt(i);
						if (cview == v) {
							container.removeView(cview);

							for (int j = 0; j < ShareAppDialog.this.appEntries.size(); j++) {
								AppEntry ae = (AppEntry) ShareAppDialog.this.appEntries.get(j);
								// Compares by identity, not package equality, so only the entry
								// tagged on this view is marked and removed.
								if (ae == entry) {
									ae.removed = true;
									ShareAppDialog.this.appEntries.remove(j);
									break;
								}
							}
						}
					}
					container.invalidate();
					container.requestLayout();
					updateRightBarViews();

					SystemUtils.vibrateShort();
				}
			}
			return true;
		}

	}

	/**
	 * Fills appEntries in the background and builds the icon views on the main thread. posted
	 * becomes true in onPostExecute's finally block, and the picker callback and release use that
	 * flag to tell whether the list is final.
	 */
	class LoadAppsTask extends CommonTask<Void, Void, Void> {

		private boolean stopped = false;
		private boolean posted = false;

		private boolean isStopRequested() {
			return stopped || isCancelled();
		}

		public void stopTask() {
			if (!this.stopped) {
				this.stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (isStopRequested()) {
				return null;
			}

			try {
				// Starts from an empty list; the default packages are tried only when the saved
				// file yields nothing.
				ShareAppDialog.this.appEntries.clear();

				loadEntries(ShareAppDialog.this.context);
				if (isStopRequested()) {
					return null;
				}

				if (ShareAppDialog.this.appEntries.size() == 0) {
					for (int i = 0; i < ShareAppDialog.this.packageNames.length; i++) {
						if (ShareAppDialog.this.isPackageInstalled(ShareAppDialog.this.packageNames[i])) {
							AppEntry ae = buildEntryFromPackage(ShareAppDialog.this.packageNames[i]);
							if (ae != null) {
								ShareAppDialog.this.appEntries.add(ae);
							}
						}

						// The stop request is checked after each default package, so a cancel ends
						// the loop at the next step.
						if (isStopRequested()) {
							return null;
						}
					}
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				if (isStopRequested()) {
					return;
				}

				// Pending picks are merged using package equality, so a pick whose package is
				// already listed is dropped.
				for (int i = 0; i < ShareAppDialog.this.pendingEntries.size(); i++) {
					Object pe = ShareAppDialog.this.pendingEntries.get(i);
					if (!ShareAppDialog.this.appEntries.contains(pe)) {
						ShareAppDialog.this.appEntries.add(pe);
					}
				}
				ShareAppDialog.this.pendingEntries.clear();

				if (ShareAppDialog.this.appEntries.size() <= 0) {
					return;
				}

				// If the row is already gone, the entries stay in the list but no views are built.
				if (ShareAppDialog.this.containerRef == null || ShareAppDialog.this.containerRef.get() == null) {
					return;
				}

				for (int i = 0; i < ShareAppDialog.this.appEntries.size(); i++) {
					AppEntry ae = (AppEntry) ShareAppDialog.this.appEntries.get(i);
					addAppView(ae);
				}
				updateRightBarViews();
			} catch (Exception e) {
				AppLog.logThrowable(e);
			} finally {
				this.stopped = true;
				this.posted = true;
			}
		}
	}

	// Drops the wildcard MIME type when all files share one file type.
	static class MimeCheckTask extends CommonTask<Void, Void, Void> {

		private boolean stopped = false;
		private ArrayList files;
		/**
		 * Weak reference so a running check does not keep the dialog object alive.
		 */
		private WeakReference ownerRef;

		private boolean isStopRequested() {
			return this.stopped || isCancelled();
		}

		public MimeCheckTask(ArrayList files, ShareAppDialog owner) {
			this.files = files;
			this.ownerRef = new WeakReference(owner);
		}

		public void stopTask() {
			if (!this.stopped) {
				this.stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (isStopRequested()) {
				return null;
			}

			try {
				// -1 means no type has been seen yet. The first file sets the type and any later
				// difference returns early, leaving wildcard on; types 3, 3, 5 stop at the third
				// file. A null or empty list skips the loop and clears the flag.
				int preType = -1;
				if (this.files != null && this.files.size() > 0) {
					Iterator it = this.files.iterator();
					while (it.hasNext()) {
						File file = (File) it.next();
						if (isStopRequested()) {
							return null;
						}

						int ftype = FileTypeDetector.getFileType(file);
						if (preType == -1) {
							preType = ftype;
						} else {
							if (preType != ftype) {
								return null;
							}
						}
					}
				}
				// This write happens on the background thread; it takes effect only if the owner
				// is still reachable and wildcard is still on.
				if (this.ownerRef != null && this.ownerRef.get() != null && ((ShareAppDialog) this.ownerRef.get()).useWildcardMime) {
					((ShareAppDialog) this.ownerRef.get()).useWildcardMime = false;
				}
			} catch (Exception e) {
				AppLog.logThrowable(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Drops the file list reference once the check is done.
			this.stopped = true;
			this.files = null;
		}
	}

}
