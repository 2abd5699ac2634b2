/*
 * Shows a themed dialog for copying or moving a list of SMB file items to a destination path, with
 * a check icon per item and a radio group for name conflicts: skip, overwrite or rename. The
 * static show method stores the mode, title, destination, list and callback, then show() runs
 * onCreate. onCreate sizes the window, registers a storage media receiver, loads icons and builds
 * the views. On confirm, the chosen conflict policy goes into the shared ViewerSettings instance
 * and to preferences before the callback gets true; the other exits shown give it null. Item
 * selection is flipped on the caller's own objects.
 */
package org.test.flashtest.browser.smb.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.bitmapcache.ViewerSettings;

import app.imageload.SmbFileItem;

import app.settings.AppPrefs;

import callback.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

public class SmbFileDownloadDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private final String tag = "SmbFileDownloadDialog";
	private Context context;
	/**
	 * A value of 1 labels the confirm button as copy and 2 as move; any other value leaves the
	 * layout's own label.
	 */
	private int copyMode;
	private String title;
	/**
	 * Weak so the dialog does not keep the list alive; if it is cleared before onCreate, initViews
	 * just dismisses.
	 */
	private WeakReference itemsRef;
	private String destPath;
	/**
	 * Receives true on confirm and null on every cancel path; it is called without a null check,
	 * so show must be given one.
	 */
	private ResultCallback callback;

	private Button copyButton;
	private Button cancelButton;
	private TextView titleView;
	private TextView destPathView;
	private ListView listView;
	private FileDownloadAdapter adapter;
	private RadioGroup copyTypeGroup;
	private RadioButton skipButton;
	private RadioButton overwriteButton;
	private RadioButton renameButton;

	private BitmapDrawable selectedIcon;
	private BitmapDrawable unselectedIcon;

	private FileDownloadReceiver receiver;

	private LayoutInflater inflater;

	public SmbFileDownloadDialog(Context context) {
		super(context, R.style.Theme_SkinAlertDialog);
		this.context = context;
	}

	private void initViews() {
		// A collected list closes the dialog before any view is bound, and the callback is not run
		// here.
		if (itemsRef.get() == null) {
			dismiss();
			return;
		}

		copyButton = (Button) findViewById(R.id.copyBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		titleView = (TextView) findViewById(R.id.titleTv);
		destPathView = (TextView) findViewById(R.id.destPathTv);
		copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
		skipButton = (RadioButton) findViewById(R.id.skipRadio);
		overwriteButton = (RadioButton) findViewById(R.id.overwriteRadio);
		renameButton = (RadioButton) findViewById(R.id.renameRadio);

		listView = (ListView) findViewById(R.id.fileList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Out-of-range positions come back as null from getItem, so nothing is flipped for
				// them.
				SmbFileItem itm = (SmbFileItem) adapter.getItem(position);
				if (itm != null) {
					// Tapping a row flips isSelected on the caller's own item. The check icon is
					// drawn from that flag, so this is the value the caller reads back after
					// confirming.
					itm.isSelected = !itm.isSelected;
					adapter.notifyDataSetChanged();
				}
			}
		});

		copyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		if (copyMode == 1) {
			copyButton.setText(R.string.copy);
		} else if (copyMode == 2) {
			copyButton.setText(R.string.move);
		}

		// 0 = skip, 1 = overwrite, 2 = rename
		int copyT = ViewerSettings.getInstance().copyType;
		// Each stored value checks its radio, e.g. 2 checks renameRadio; any other value leaves
		// the group as the layout set it.
		switch (copyT) {
		case 2:
			copyTypeGroup.check(R.id.renameRadio);
			break;
		case 1:
			copyTypeGroup.check(R.id.overwriteRadio);
			break;
		case 0:
			copyTypeGroup.check(R.id.skipRadio);
			break;
		default:
			break;
		}

		titleView.setText(title);
		destPathView.setText(destPath);
		// A TextView only scrolls a marquee while selected, so this lets a long path scroll if the
		// layout uses marquee.
		destPathView.setSelected(true);

		// The adapter holds the caller's list directly, so toggles made in the list change the
		// caller's items.
		adapter = new FileDownloadAdapter((ArrayList) itemsRef.get());
		listView.setAdapter(adapter);
	}

	/**
	 * Runs before initViews so the icons and inflater exist by the time rows are drawn.
	 */
	private void loadIcons() {
		Resources res = context.getResources();
		selectedIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_select_on);
		unselectedIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_select_off);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	class FileDownloadAdapter extends BaseAdapter {
		private ArrayList items;

		public FileDownloadAdapter(ArrayList items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Guards against positions past either end, returning null; getView and the click
			// handler both check for it.
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup v = null;

			FileDownloadHolder holder = null;
			// New rows are inflated once and keep their holder in the tag; recycled rows reuse it
			// and skip findViewById.
			if (convertView == null) {
				v = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
				holder = new FileDownloadHolder();
				holder.checkIcon = (ImageView) v.findViewById(R.id.checkIv);
				holder.nameText = (TextView) v.findViewById(R.id.nameTv);

				v.setTag(holder);
			} else {
				v = (ViewGroup) convertView;
				holder = (FileDownloadHolder) v.getTag();
			}

			SmbFileItem itm = (SmbFileItem) getItem(position);
			if (itm != null) {
				String name = itm.name;
				if (itm.isDirectory) {
					// Folder entries get a suffix, e.g. "share" becomes "share (*" + the folder
					// string + ")".
					name = name + " (*" + context.getString(R.string.folder) + ")";
				}

				holder.nameText.setText(name);

				// Icon and visibility are set on each bind, since a recycled row may show another
				// item's check state.
				holder.checkIcon.setVisibility(View.VISIBLE);
				if (itm.isSelected) {
					holder.checkIcon.setImageDrawable(selectedIcon);
				} else {
					holder.checkIcon.setImageDrawable(unselectedIcon);
				}
			}

			return v;
		}
	}

	class FileDownloadHolder {
		ImageView checkIcon;
		TextView nameText;
	}

	public static SmbFileDownloadDialog show(Context context, String title, int copyMode, String dest, ArrayList items,
			ResultCallback callback) {
		SmbFileDownloadDialog alertDialog = new SmbFileDownloadDialog(context);
		// Window features must be requested before content is set, so this comes before show()
		// triggers onCreate.
		alertDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		alertDialog.setTitle(title);
		alertDialog.title = title;
		alertDialog.copyMode = copyMode;
		alertDialog.itemsRef = new WeakReference(items);
		alertDialog.destPath = dest;
		alertDialog.callback = callback;
		// show() runs onCreate, which reads every field assigned above.
		alertDialog.show();

		return alertDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel, such as the back key, reports null; dismiss() follows and onStop then sees
		// receiver already null.
		callback.run(null);
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (copyButton == v) {
			// Maps the checked radio back to its stored number, e.g. renameRadio gives 2; if none
			// matches, the old value stays.
			int checkedRadioButtonId = copyTypeGroup.getCheckedRadioButtonId();
			if (checkedRadioButtonId == R.id.overwriteRadio) {
				ViewerSettings.getInstance().copyType = 1;
			} else if (checkedRadioButtonId == R.id.renameRadio) {
				ViewerSettings.getInstance().copyType = 2;
			} else if (checkedRadioButtonId == R.id.skipRadio) {
				ViewerSettings.getInstance().copyType = 0;
			}
			// The value is written to the shared settings object and, through AppPrefs, under this
			// key; it is saved even when no radio matched.
			AppPrefs.putIntPref(context, "sel_file_browser_copytype_key", ViewerSettings.getInstance().copyType);

			// Runs after the settings are updated, so the caller reading copyType sees the new
			// choice; dismiss() then does not fire the cancel listener.
			callback.run(true);
			dismiss();
		} else if (cancelButton == v) {
			callback.run(null);
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_filecopy_dialog);

		// The dp value is converted to pixels by DensityUtil and cast to int, dropping any
		// fraction.
		int h = (int) (DensityUtil.dipToPx(context, 440.0F));

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		// Unlike the delete dialog, the height is fixed to that pixel value, not left to the
		// layout.
		lp.height = h;
		getWindow().setAttributes(lp);

		receiver = new FileDownloadReceiver();
		// The export-flag overload exists only from API 33; older releases take the two-argument
		// call.
		if (Build.VERSION.SDK_INT < 33) {
			context.registerReceiver(receiver, receiver.createFilter());
		} else {
			context.registerReceiver(receiver, receiver.createFilter(), Context.RECEIVER_EXPORTED);
		}
		setOnCancelListener(this);
		loadIcons();
		// initViews needs the content view set above and the icons and inflater from loadIcons, so
		// it must run last.
		initViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregisters on exits that bypass onCancel, such as the buttons and the media receiver;
		// the null check avoids a second unregister.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	// Cancels the dialog when external storage becomes unavailable.
	private class FileDownloadReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SHARED);

			// The file data scheme is needed because media broadcasts carry a file: URI, which a
			// filter with no scheme would not match.
			iFilter.addDataScheme("file");

			return iFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug(tag, "Received MEDIA event: " + intent);
			// Acts only while the dialog is showing and the host Activity, if it is one, is not
			// finishing.
			if (isShowing()) {
				if ((SmbFileDownloadDialog.this.context != null) && (SmbFileDownloadDialog.this.context instanceof Activity)) {
					Activity ac = (Activity) SmbFileDownloadDialog.this.context;
					if (ac.isFinishing())
						return;
				}
				// Reports null as a cancel does, then dismisses; an exception from dismiss is
				// logged instead of escaping onReceive.
				SmbFileDownloadDialog.this.callback.run(null);
				try {
					dismiss();
				} catch (Exception ex) {
					AppLog.logThrowable(ex);
				}
			}
		}
	}
}
