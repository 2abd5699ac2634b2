/*
 * Shows a list of files, held only by weak reference, where the user checks or unchecks each item,
 * chooses what happens to name clashes (skip, overwrite or rename) and then confirms or cancels.
 * The static show method fills the fields and then calls the platform show, which runs onCreate;
 * onCreate registers a storage-media receiver, loads the icons and inflater, and builds the views.
 * Confirming stores the clash choice in the shared ViewerSettings singleton and in preferences,
 * then calls the callback with true. Cancelling, pressing back or a media removal calls it with
 * null instead.
 */
package org.test.flashtest.browser.smb.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import app.filebrowser.copymove.CachedImage;

import app.bitmapcache.ViewerSettings;

import callback.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

public class SmbFileUploadDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

	private final String logTag = "SmbFileUploadDialog";

	private LayoutInflater inflater;
	/**
	 * Loaded once in loadResources; getView picks one of the two for each row from the item's
	 * selected flag.
	 */
	private BitmapDrawable checkedIcon, uncheckedIcon;

	private String title;
	private Context context;
	private Button copyButton;
	private Button cancelButton;
	private TextView titleText;
	private TextView destPathText;
	private ListView fileList;
	private RadioGroup copyTypeGroup;
	private RadioButton skipRadio, overwriteRadio, renameRadio;

	private FileListAdapter adapter;

	/**
	 * Receives true on confirm and null on cancel, back press or media removal.
	 */
	private ResultCallback callback;
	private int copyMode;
	/**
	 * Held weakly, so the caller must keep its own strong reference to the list; if the list is
	 * collected before onCreate, initViews closes the dialog.
	 */
	private WeakReference files;
	private String destPath;

	/**
	 * Registered in onCreate and unregistered by whichever of onCancel or onStop runs first;
	 * setting it to null afterwards stops a second unregisterReceiver call, which would throw
	 * IllegalArgumentException.
	 */
	private MediaEventReceiver mediaReceiver;

	public SmbFileUploadDialog(Context context) {
		super(context, R.style.Theme_SkinAlertDialog);
		this.context = context;
	}

	private void initViews() {
		// Without the list there is nothing to show, so the dialog closes before any view is
		// looked up.
		if (files.get() == null) {
			this.dismiss();
			return;
		}

		copyButton = (Button) findViewById(R.id.copyBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		titleText = (TextView) findViewById(R.id.titleTv);
		destPathText = (TextView) findViewById(R.id.destPathTv);
		copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
		skipRadio = (RadioButton) findViewById(R.id.skipRadio);
		overwriteRadio = (RadioButton) findViewById(R.id.overwriteRadio);
		renameRadio = (RadioButton) findViewById(R.id.renameRadio);
		fileList = (ListView) findViewById(R.id.fileList);

		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				CachedImage ci = (CachedImage) adapter.getItem(position);
				if (ci != null) {
					// The selected flag acts as the item's checked state, and getView picks the
					// check icon from it.
					ci.selected = !ci.selected;
					adapter.notifyDataSetChanged();
				}
			}
		});

		// Both buttons share onClick, which tells them apart by comparing references.
		copyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// 1 = copy, 2 = move
		if (copyMode == 1) {
			copyButton.setText(R.string.copy);
		} else if (copyMode == 2) {
			copyButton.setText(R.string.move);
		}

		// copy type: 0 = skip, 1 = overwrite, 2 = rename
		switch (ViewerSettings.getInstance().copyType) {
			// A stored value outside 0 to 2 matches no case and leaves the radio group as the
			// layout set it.
			case 1:
				copyTypeGroup.check(R.id.overwriteRadio);
				break;
			case 2:
				copyTypeGroup.check(R.id.renameRadio);
				break;
			case 0:
				copyTypeGroup.check(R.id.skipRadio);
				break;
		}

		titleText.setText(title);
		destPathText.setText(destPath);
		destPathText.setSelected(true);
		// The adapter wraps the caller's own list, so the selected flags toggled here can be read
		// by the caller once the callback fires.
		adapter = new FileListAdapter((ArrayList) files.get());
		fileList.setAdapter(adapter);
	}

	private void loadResources() {
		this.checkedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
		this.uncheckedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static SmbFileUploadDialog show(Context context, String title, int mode, String destPath, ArrayList fiList, ResultCallback callback) {
		SmbFileUploadDialog dialog = new SmbFileUploadDialog(context);
		// Window features have to be requested before any content is set, and the content is set
		// in onCreate, which runs inside show.
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle(title);
		// These fields have to be set before show, because show runs onCreate and initViews reads
		// all of them.
		dialog.title = title;
		dialog.copyMode = mode;
		dialog.files = new WeakReference<ArrayList>(fiList);
		dialog.destPath = destPath;
		dialog.callback = callback;
		dialog.show();
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// This also runs on back press or a touch outside the dialog. The Cancel button calls
		// dismiss instead of cancel, so in that case onStop unregisters the receiver.
		callback.run(null);
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (copyButton == v) {
			// This maps the checked radio button back to copyType, the reverse of the switch in
			// initViews. If no button matches, the value already stored is kept.
			switch (copyTypeGroup.getCheckedRadioButtonId()) {
				case R.id.skipRadio:
					ViewerSettings.getInstance().copyType = 0;
					break;
				case R.id.overwriteRadio:
					ViewerSettings.getInstance().copyType = 1;
					break;
				case R.id.renameRadio:
					ViewerSettings.getInstance().copyType = 2;
					break;
			}
			// Persisting the value keeps the choice for later sessions. DownloadFileTask reads
			// copyType from the same singleton when it meets an existing file.
			AppPrefs.putIntPref(context, "sel_file_browser_copytype_key", ViewerSettings.getInstance().copyType);

			callback.run(true);
			this.dismiss();
		} else if (cancelButton == v) {
			callback.run(null);
			this.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This has to come before setContentView, because requesting a feature after content is
		// added throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_filecopy_dialog);
		// Although named width, this 440dp value sets the window height: at a density of 2 it is
		// 880 pixels, while the width fills the parent.
		int width = (int) DensityUtil.dpToPx(context, 440);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = width;
		getWindow().setAttributes(params);

		mediaReceiver = new MediaEventReceiver();
		// The overload that takes an export flag exists only from Android 13, so older versions
		// use the two-argument form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter(), Context.RECEIVER_EXPORTED);
		}

		this.setOnCancelListener(this);
		// Must run before initViews, because the adapter's getView uses the inflater and both
		// icons.
		loadResources();
		initViews();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	class FileListAdapter extends BaseAdapter {

		private ArrayList items;

		public FileListAdapter(ArrayList files) {
			this.items = files;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, and both getView and the item click listener check
			// for it.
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
			ViewGroup root;
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				root = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) root.findViewById(R.id.checkIv);
				holder.nameText = (TextView) root.findViewById(R.id.nameTv);
				root.setTag(holder);
			} else {
				root = (ViewGroup) convertView;
				holder = (ViewHolder) root.getTag();
			}
			CachedImage cachedImage = (CachedImage) getItem(position);
			if (cachedImage != null) {
				String name = cachedImage.name;
				// Directories with a positive childCount show it after the name, e.g. "Docs" with 3
				// shows as "Docs ( 3 )".
				if (cachedImage.file.isDirectory() && cachedImage.childCount > 0) {
					name += " ( " + String.valueOf(cachedImage.childCount) + " )";
				}
				holder.nameText.setText(name);
				holder.icon.setVisibility(View.VISIBLE);
				if (cachedImage.selected) {
					holder.icon.setImageDrawable(checkedIcon);
				} else {
					holder.icon.setImageDrawable(uncheckedIcon);
				}
			}
			return root;
		}

	}

	class ViewHolder {
		public ImageView icon;
		public TextView nameText;
	}

	private class MediaEventReceiver extends BroadcastReceiver {

		public IntentFilter createMediaFilter() {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file URI as data, and an IntentFilter that has actions but
			// no data scheme does not match intents that carry data.
			iFilter.addDataScheme("file");
			return iFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			AppLog.logDebug(logTag, "Received MEDIA event: " + intent);
			// A broadcast that arrives after the dialog has closed is only logged.
			if (SmbFileUploadDialog.this.isShowing()) {
				if (SmbFileUploadDialog.this.context != null && SmbFileUploadDialog.this.context instanceof Activity) {
					// While the owning activity is finishing, the callback is not called.
					if (((Activity) SmbFileUploadDialog.this.context).isFinishing()) {
						return;
					}
				}
				// The callback runs before dismiss, and dismiss is wrapped in a try so that a
				// failure there is only logged.
				callback.run(null);
				try {
					SmbFileUploadDialog.this.dismiss();
				} catch (Exception e) {
					AppLog.logThrowable(e);
				}
			}
		}
	}
}
