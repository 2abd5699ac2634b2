/*
 * Adapter for folder search suggestions. It keeps its own list of File results and shows each one
 * as a name, the full path with the match highlighted, and a storage icon. updateResults replaces
 * the list and stores the search text that getView highlights. getCount sends one more change
 * notice after each update. rootDir is worked out once in the constructor and decides which rows
 * get the removable-storage icon.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileTypeDetector;

public class FolderSearchAutoCompleteAdapter extends ArrayAdapter<File> {
	
	/**
	 * This list is separate from ArrayAdapter's own storage; getItem and getCount are overridden
	 * to read it.
	 */
	private List items = new ArrayList();
	private LayoutInflater inflater;
	private Context context;
	private String searchText;
	private int highlightColor = 0xff56d79b;
	/**
	 * Set by updateResults. The next getCount clears it and notifies again, so each update gives
	 * exactly one extra notice.
	 */
	private AtomicBoolean pendingRefresh = new AtomicBoolean(false);
	private AutoCompleteTextView inputView;
	private File rootDir;
	private boolean rtlLayout;
	private int iconStyle;

	public FolderSearchAutoCompleteAdapter(Context context,
										   AutoCompleteTextView inputView, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		this.inputView = inputView;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		rtlLayout = DeviceUtil.isLightTheme(context);
		// Icon style 2 when rtlLayout is true, otherwise 0.
		iconStyle = rtlLayout ? 2 : 0;

		// remember the first directory that is not the primary external storage
		if (ViewerSettings.storageVolumes.size() > 0) {
			for (File fl : (Vector<File>) ViewerSettings.storageVolumes) {
				if (!FileTypeDetector.isSameFile(fl, Environment.getExternalStorageDirectory()) && fl.isDirectory()) {
					rootDir = new File(fl.getAbsolutePath());
					break;
				}
			}
		}
	}

	@Override
	public File getItem(int position) {
		// An out-of-range position returns null, and getView then skips binding.
		if (position >= 0 && position < items.size()) {
			return (File) items.get(position);
		}
		return null;
	}
	
	public void updateResults(String key, List fls) {
		this.searchText = key;
		// Cleared first, so each call replaces the results instead of adding to them.
		items.clear();
		items.addAll(fls);
		pendingRefresh.set(true);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		if (pendingRefresh.get()) {
			pendingRefresh.set(false);
			notifyDataSetChanged();
		}
		return items.size();
	}	
	
	@Override
	public View getDropDownView (int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(position, convertView, parent);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		ViewHolder vh;
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.file_copy_folder_search_autocomplete_item, parent, false);
			vh = new ViewHolder();
			vh.titleTv = (TextView) v.findViewById(R.id.text1);
			vh.pathTv = (TextView) v.findViewById(androidx.loader.R.id.text2);
			vh.iconIv = (ImageView) v.findViewById(R.id.locIconIv);
			vh.underlineView = v.findViewById(R.id.underlineView);
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		
		File f = getItem(position);
		if (f != null && vh != null) {
			vh.titleTv.setText(f.getName());
			int idx = -1;
			// updateResults must have set searchText before any row is drawn. The match is the
			// last case-insensitive occurrence in the path.
			if (searchText.length() > 0) {
				idx = f.getAbsolutePath().toLowerCase().lastIndexOf(searchText.toLowerCase());
			}
			// idx must be above 0, so a match at the start of the path is not highlighted.
			// Example: key "mus" in "/storage/emulated/0/Music" gives idx 20, and characters 20–23
			// are coloured.
			if (idx > 0) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(f.getAbsolutePath());
				ssb.setSpan(new ForegroundColorSpan(highlightColor), 
						idx, idx + searchText.length(), 
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				vh.pathTv.setText(ssb);
			} else {
				vh.pathTv.setText(f.getAbsolutePath());
			}

			// A plain string-prefix test on the absolute path.
			if (rootDir != null && f.getAbsolutePath().startsWith(rootDir.getAbsolutePath())) {
				vh.iconIv.setImageResource(DialogHelper.getSdStorageIcon(iconStyle));
			} else {
				vh.iconIv.setImageResource(DialogHelper.getPhoneIcon72(iconStyle));
			}

			// The last row hides its divider.
			if (position == items.size() - 1) {
				vh.underlineView.setVisibility(View.GONE);
			} else {
				vh.underlineView.setVisibility(View.VISIBLE);
			}
		}

		// A new listener replaces the old one on every bind. A touch-down hides the keyboard of
		// the input field's window.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager
							imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
				}
				// return false so other listeners still receive the event
				return false;
			}
		});
		return v;
	}
	
	class ViewHolder { 
        TextView titleTv, pathTv;
        ImageView iconIv;
        View underlineView; 
    }
	
	@Override
	public long getItemId(int position) {
        // The id is just the position, so ids change when the results change.
        return position;
    }

}
