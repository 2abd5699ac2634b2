/*
 * Asks the user to confirm a copy or move into destPath. It lists the source items with check
 * marks the user can toggle and offers a skip, overwrite or rename choice for name conflicts. The
 * static show() stores the parameters, holding the source list only through a WeakReference, then
 * shows the dialog. onCreate sizes the window, registers a media receiver, loads the check icons
 * and inflater, and binds the views and FileListAdapter. The copy button saves the conflict choice
 * to ViewerSettings and preferences and reports Boolean.TRUE. The cancel button, a back-press
 * cancel or a media eject, removal, unmount or share event reports null. Whichever of onCancel or
 * onStop runs first unregisters the receiver.
 */
package fc.dialogs;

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
import android.view.View.OnClickListener;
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

import app.filebrowser.copymove.CachedImage;

import app.settings.AppPrefs;

import callback.ResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.DensityUtil;

public class FCFileCopyDialog extends Dialog implements OnClickListener, DialogInterface.OnCancelListener {

	private final String TAG = "FCFileCopyDialog";

	private Context context;

	private Button copyButton;
	private Button cancelButton;
	private TextView titleView;
	private TextView destPathView;

	private RadioGroup copyTypeGroup;

	private RadioButton skipRadioButton;

	private RadioButton overwriteRadioButton;

	private RadioButton renameRadioButton;

	/**
	 * A value of 1 labels the confirm button Copy and 2 labels it Move; any other value keeps the
	 * layout's text.
	 */
	private int operation;

	/**
	 * Weak, so the dialog does not keep the caller's list alive; the caller must hold the list for
	 * it to reach the adapter.
	 */
	private WeakReference sourceRef;
	private String destPath;

	private ListView fileListView;

	private String title;

	private ResultCallback resultCallback;

	private LayoutInflater inflater;

	private BitmapDrawable checkedIcon;

	private BitmapDrawable uncheckedIcon;

	private MediaEventReceiver mediaReceiver;

	private FileListAdapter fileAdapter;

	public FCFileCopyDialog(Context context) {
		super(context, R.style.Theme_SkinAlertDialog);
		this.context = context;
	}

	private void bindViews() {
		// dismiss() is ignored while the dialog is still being created, so show() cancels the
		// dialog when fileAdapter stays unset, and resultCallback gets null. A null source also
		// ends here, so the adapter never sees a null list.
		if (sourceRef.get() == null) {
			dismiss();
			return;
		}

		copyButton = (Button) findViewById(R.id.copyBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		titleView = (TextView) findViewById(R.id.titleTv);
		destPathView = (TextView) findViewById(R.id.destPathTv);

		copyTypeGroup = (RadioGroup) findViewById(R.id.copyTypeRadiogrp);
		skipRadioButton = (RadioButton) findViewById(R.id.skipRadio);
		overwriteRadioButton = (RadioButton) findViewById(R.id.overwriteRadio);
		renameRadioButton = (RadioButton) findViewById(R.id.renameRadio);

		fileListView = (ListView) findViewById(R.id.fileList);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int i, long l) {
				CachedImage item = (CachedImage) fileAdapter.getItem(i);
				if (item != null) {
					// The toggle is stored on the shared item, so the caller's list reflects the
					// user's selection. getView shows selected as the checked icon.
					item.selected = !item.selected;
					fileAdapter.notifyDataSetChanged();
				}
			}
		});

		copyButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		if (operation == 1) {
			copyButton.setText(R.string.copy);
		} else if (operation == 2) {
			copyButton.setText(R.string.move);
		}
		
		// copyType holds the conflict choice: 0 skip, 1 overwrite, 2 rename. Any other value
		// leaves the layout's default check.
		int copyType = ViewerSettings.getInstance().copyType;
		switch (copyType) {
		case 0:
			copyTypeGroup.check(R.id.skipRadio);
			break;
		case 1:
			copyTypeGroup.check(R.id.overwriteRadio);
			break;
		case 2:
			copyTypeGroup.check(R.id.renameRadio);
			break;
		}

		titleView.setText(title);
		destPathView.setText(destPath);
		destPathView.setSelected(true);

		// The adapter is created only after every view is bound, so show() can read a non-null
		// fileAdapter as proof that binding finished.
		fileAdapter = new FileListAdapter((ArrayList) sourceRef.get());
		fileListView.setAdapter(fileAdapter);
	}

	private void loadResources() {
		// Must run before bindViews, since getView uses the inflater and both icons; the casts
		// throw ClassCastException if either drawable is not a BitmapDrawable.
		checkedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
		uncheckedIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Fields are set before dialog.show() because onCreate, which runs inside it, reads them
	 * through bindViews; FEATURE_LEFT_ICON is requested before any content view exists, as
	 * requestFeature requires.
	 */
	public static FCFileCopyDialog show(Context context, final String title, final int operation, final String destPath, ArrayList source,
										ResultCallback resultCallback) {
		FCFileCopyDialog dialog = new FCFileCopyDialog(context);
		dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dialog.setTitle(title);
		dialog.title = title;
		dialog.operation = operation;
		dialog.sourceRef = new WeakReference(source);
		dialog.destPath = destPath;
		dialog.resultCallback = resultCallback;
		dialog.show();
		if (dialog.fileAdapter == null) {
			dialog.cancel();
		}
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs for back-press cancels and for the cancel() issued by show(); onStop may already
		// have unregistered the receiver, hence the null check.
		resultCallback.run(null);
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (copyButton == v) {
			// copy
			int checkId = copyTypeGroup.getCheckedRadioButtonId();
			if (checkId == R.id.skipRadio) {
				ViewerSettings.getInstance().copyType = 0;
			} else if (checkId == R.id.overwriteRadio) {
				ViewerSettings.getInstance().copyType = 1;
			} else if (checkId == R.id.renameRadio) {
				ViewerSettings.getInstance().copyType = 2;
			}
			// The value saved under sel_file_browser_copytype_key is the one now held in
			// ViewerSettings, which bindViews reads to preselect a button the next time.
			AppPrefs.putIntPref(context, "sel_file_browser_copytype_key", ViewerSettings.getInstance().copyType);
			
			// The callback runs before dismiss(), while the list still holds the user's final
			// selections.
			resultCallback.run(Boolean.TRUE);

			dismiss();
		} else if (cancelButton == v) {
			resultCallback.run(null);

			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_filecopy_dialog);

		// Fixes the window height to the pixel value DensityUtil returns for 440 dp and stretches
		// the width to the full available width.
		float h = DensityUtil.dpToPx(context, 440f);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = (int) h;
		getWindow().setAttributes(params);

		// register
		this.mediaReceiver = new MediaEventReceiver();
		// Context.RECEIVER_EXPORTED and its overload exist only from API 33, so older releases
		// register with two arguments.
		if (Build.VERSION.SDK_INT < 33) {
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
		}

		// cancel listener
		setOnCancelListener(this);

		loadResources();
		bindViews();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Without a data scheme, the filter would not match media intents, because they carry
			// a file: URI.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			AppLog.logDebug(TAG, "Received MEDIA event: " + intent);
			// The receiver does nothing while the dialog is hidden or its Activity is finishing.
			// Otherwise it reports null, and dismiss() triggers onStop, which unregisters this
			// receiver; an exception from dismiss() is only logged.
			if (isShowing()) {
				boolean available = true;
				if (context != null && (context instanceof Activity)) {
					if (((Activity) context).isFinishing()) {
						available = false;
					}
				}
				if (available) {
					resultCallback.run(null);
					try {
						dismiss();
					} catch (Exception e) {
						AppLog.logThrowable(e);
					}
				}
			}
		}
	}

	class FileListAdapter extends BaseAdapter {
		/**
		 * The caller's list itself, not a copy; getCount reads its current size on every call.
		 */
		private ArrayList items;

		public FileListAdapter(ArrayList items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewGroup layout;
			ViewHolder holder;
			if (convertView == null) {
				// The holder keeps the two child views in the row's tag, so a recycled row skips
				// findViewById.
				layout = (ViewGroup) inflater.inflate(R.layout.fc_filecopy_item, parent, false);
				holder = new ViewHolder();
				holder.checkIcon = (ImageView) layout.findViewById(R.id.checkIv);
				holder.nameView = (TextView) layout.findViewById(R.id.nameTv);
				layout.setTag(holder);
			} else {
				layout = (ViewGroup) convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			CachedImage item = (CachedImage) getItem(position);
			if (item != null) {
				String name = item.name;
				// A directory with childCount 3 shows as "name ( 3 )". Files, and directories with
				// childCount 0, show the bare name.
				if (item.file.isDirectory() && item.childCount > 0) {
					name = name + " ( " + String.valueOf(item.childCount) + " )";
				}
				holder.nameView.setText(name);

				// Rows are recycled, so the icon and its visibility are set on every bind rather
				// than left over from the row's previous item.
				holder.checkIcon.setVisibility(View.VISIBLE);
				if (item.selected) {
					holder.checkIcon.setImageDrawable(checkedIcon);
				} else {
					holder.checkIcon.setImageDrawable(uncheckedIcon);
				}
			}

			return layout;
		}
	}

	class ViewHolder {
		ImageView checkIcon;
		TextView nameView;
	}

}
