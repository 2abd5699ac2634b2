/*
 * Horizontally scrolling row of text tabs. setTabTitles stores the titles in index order and
 * rebuilds the strip, and populateTabStrip creates one tab view per title. A tap on a tab marks it
 * selected and reports its index to the listener. selectedTab is shared state that is read when
 * the strip is rebuilt and when the view is attached, so a position set before setTabTitles is the
 * one shown selected and scrolled to. setDistributeEvenly only affects tabs created afterwards, so
 * call it before setTabTitles.
 */
package org.test.flashtest.resizeimg;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.grantland.widget.AutofitTextView;

import org.test.flashtest.customview.SlidingTabStrip;
import org.test.flashtest.util.DensityUtil;

public class ResizeImgSlidingTabLayout extends HorizontalScrollView {

	/**
	 * Child that holds every tab view and receives the indicator position; tabs are added to it,
	 * not to this scroll view.
	 */
	private final SlidingTabStrip tabStrip;

	/**
	 * Gap in pixels kept to the left of a scrolled-to tab, fixed at 24dp; at density 3 this is
	 * 72px.
	 */
	private int tabPadding;

	private boolean distributeEvenly;

	/**
	 * Titles keyed by tab index 0..n-1. SparseArray iterates keys in ascending order, so tabs are
	 * built in array order.
	 */
	private SparseArray<String> tabTitles = new SparseArray<String>(); // 제목

	private TabSelectedListener tabListener;
	/**
	 * Not range-checked: an index past the last tab leaves every tab unselected, and scrollToTab
	 * ignores it.
	 */
	private int selectedTab = 0;

	public ResizeImgSlidingTabLayout(Context context) {
		this(context, null);
	}

	public ResizeImgSlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ResizeImgSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		tabPadding = (int) DensityUtil.dipToPixel(context, 24);

		tabStrip = new SlidingTabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Set the selected tab position and align the indicator to the text.
	 * 
	 * @param position
	 *            index to bring selected
	 */
	public void setSelectedTab(int position) {
		selectedTab = position;
		tabStrip.setIndicatorPosition(position, 0);
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			// Selected state and bold typeface change together. Children that are not TextViews
			// only get the selected flag.
			tabStrip.getChildAt(i).setSelected(position == i);
			if (tabStrip.getChildAt(i) instanceof TextView) {
				if (position == i) {
					((TextView) tabStrip.getChildAt(i)).setTypeface(null, Typeface.BOLD);
				} else {
					((TextView) tabStrip.getChildAt(i)).setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Set the color used for the tab indicator
	 * 
	 * @param colors
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	protected TextView createTabView(Context context) {
		TextView textView = new AutofitTextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// populateTabStrip casts these params to LinearLayout.LayoutParams when distributing
		// evenly, so an override must keep that type.
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		textView.setPadding((int) DensityUtil.dipToPixel(context, 5), 0, (int) DensityUtil.dipToPixel(context, 5), 0);
		textView.setSingleLine();
		TypedValue outValue = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		textView.setBackgroundResource(outValue.resourceId);
		return textView;
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		// Ignores calls made before any tabs exist or with an out-of-range index.
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			// Except for the first tab at rest, the target is pulled left by tabPadding. For
			// example, a tab at left 300px with 72px padding scrolls to 228px.
			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child and are mid-scroll, make sure we obey the offset
				targetScrollX -= tabPadding;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	private void populateTabStrip() {
		for (int i = 0; i < tabTitles.size(); i++) {
			int key = tabTitles.keyAt(i);
			String name = tabTitles.get(key);
			// Create the tab view that shows the title
			final TextView tabView = createTabView(getContext());
			if (distributeEvenly) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				// Zero width with weight 1 makes the strip split its width equally between tabs
				// instead of sizing each tab to its text.
				lp.width = 0;
				lp.weight = 1;
			}

			// The click handler reads this index tag to know which tab was tapped.
			tabView.setTag(i);
			tabView.setText(name);

			OnClickListener tabClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// While no listener is set, taps do nothing, not even a visual selection
					// change.
					if (tabListener != null) {
						Object obj = v.getTag();
						if (obj != null && obj instanceof Integer) {
							Integer data = (Integer) obj;
							setSelectedTab(data);
							tabListener.onTabSelected(data);
						}
					}
				}
			};
			tabView.setOnClickListener(tabClickListener);

			tabStrip.addView(tabView);

			if (i == selectedTab) {
				tabView.setSelected(true);
				tabView.setTypeface(null, Typeface.BOLD);
			} else {
				tabView.setSelected(false);
				tabView.setTypeface(null, Typeface.NORMAL);
			}
		}
		// Once all views are added, the indicator and scroll position are synced to the stored
		// selection.
		tabStrip.setIndicatorPosition(selectedTab, 0);
		scrollToTab(selectedTab, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (tabTitles != null) {
			// Scrolls again on attach, because during populateTabStrip the new children may not be
			// laid out yet and would report a left position of 0.
			scrollToTab(selectedTab, 0);
		}
	}

	public void setTabTitles(String[] tabTitles, TabSelectedListener tabListener) {
		// Clearing both the views and the title map makes repeated calls replace the tabs rather
		// than append to them; selectedTab is kept.
		tabStrip.removeAllViews();
		this.tabTitles.clear();
		this.tabListener = tabListener;
		for (int i = 0; i < tabTitles.length; i++) {
			this.tabTitles.put(i, tabTitles[i]);
		}
		this.populateTabStrip();
	}

	public static interface TabSelectedListener {
		public void onTabSelected(int position);
	}

}
