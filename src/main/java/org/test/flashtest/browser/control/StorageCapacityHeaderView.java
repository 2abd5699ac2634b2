/*
 * A header view that shows total and free storage with a circular percentage bar. The constructors
 * inflate one child layout. updateCapacity shows that child and fills it in; collapse hides it by
 * giving it zero height.
 */
package org.test.flashtest.browser.control;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.CircularProgressBar;

public class StorageCapacityHeaderView extends LinearLayout {

	private View contentView;
	private TextView totalSizeTv, usedSizeTv;
	private CircularProgressBar progressBar;

	public StorageCapacityHeaderView(Context context) {
		super(context);
		initViews(context);
	}


	public StorageCapacityHeaderView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public StorageCapacityHeaderView(Context context, @Nullable AttributeSet attrs,
									 int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflated with no parent, so the layout's root params are ignored and explicit params are
		// used.
		View v = View.inflate(context, R.layout.file_browser_include_storage_capacity, null);
		contentView = v;
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		totalSizeTv = (TextView) v.findViewById(R.id.totalSizeTv);
		usedSizeTv = (TextView) v.findViewById(R.id.usedSizeTv);

		progressBar = (CircularProgressBar) v.findViewById(R.id.usagePB);
		progressBar.setShowText(true);
		progressBar.setRoundCap(true);
		progressBar.setProgressColor(0xffa6a6a6);
	}

	public void collapse() {
		// Collapses by setting height to 0 rather than changing visibility; updateCapacity
		// restores WRAP_CONTENT.
		if (contentView.getLayoutParams().height != 0) {
			contentView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0));
		}
	}

	public void updateCapacity(long totalBytes, long availableBytes) {
		if (contentView.getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
			contentView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		String total = "";
		// A size of zero or less shows empty text.
		if (totalBytes > 0) {
			total = Formatter.formatFileSize(getContext(), totalBytes);
		}
		String left = "";
		if (availableBytes > 0) {
			left = Formatter.formatFileSize(getContext(), availableBytes);
		}
		//progress bar
		int per = 0;
		if (totalBytes > 0 && availableBytes > 0) {
			// The percentage is the free share. Example: total 64 GB and 16 GB available gives
			// (16/64)*100 = 25.
			per = (int) ((double) availableBytes / totalBytes * 100);
		}
		// A result outside 0–100, for example when available exceeds total, is shown as 0.
		if (per < 0 || per > 100) {
			per = 0;
		}

		totalSizeTv.setText(total);
		usedSizeTv.setText(left);
		progressBar.setProgress(per);
	}
}
