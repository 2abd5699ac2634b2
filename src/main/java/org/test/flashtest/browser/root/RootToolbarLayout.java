/*
 * A horizontal toolbar of eight image buttons that passes their clicks and touches, by view id, to
 * listeners set from outside. Each constructor calls initButtons. initButtons sizes the buttons at
 * 50 dp and creates them through createButton with ids 10 to 17, adding each one to the buttons
 * list and to the layout. clickButton and setCheckButton look up a button in that list by id, so
 * they act only on those ids. onClick and onTouch hand the id to the registered TabClickListener
 * or TabTouchListener, if one is set.
 */
package org.test.flashtest.browser.root;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

import org.dalvero.zipperplus.R;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.DensityUtil;

public class RootToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Holds the buttons in creation order; clickButton and setCheckButton search it by id.
	 */
	private ArrayList<ToolbarButton> buttons = new ArrayList<ToolbarButton>();
	private ToolbarButton rootButton;
	private ToolbarButton checkButton;
	private ToolbarButton explorerButton;
	private ToolbarButton refreshButton;
	private ToolbarButton sortButton;
	private ToolbarButton deleteButton;
	private ToolbarButton createFolderButton;
	private ToolbarButton createFileButton;

	/**
	 * Pixel size of every button, set in initButtons before any button is created, since
	 * createButton reads it for the layout params.
	 */
	private int buttonWidth;
	private int buttonHeight;

	private TabClickListener tabClickListener;
	private TabTouchListener tabTouchListener;


	public RootToolbarLayout(Context context) {
		super(context);
		initButtons(context);
	}

	public RootToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initButtons(context);

	}

	public RootToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButtons(context);
	}

	/**
	 * Makes this layout the new button's click and touch listener, gives the button its two
	 * images, records it in buttons and appends it to the layout at buttonWidth by buttonHeight,
	 * so call order decides left-to-right placement.
	 */
	private ToolbarButton createButton(Context context, int id, int normalResId, int overResId, boolean selectable) {
		ToolbarButton im = new ToolbarButton(context);
		im.setId(id);
		im.setCheckEnable(selectable);
		im.setOnClickListener(this);
		im.setOnTouchListener(this);
		im.setImageButtons(normalResId, overResId);
		im.setCheckEnable(true);
		buttons.add(im);
		LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		addView(im, vp);
		return im;
	}

	public void initButtons(Context context) {
		buttonWidth = (int)DensityUtil.dipToPixel(context, 50);
		buttonHeight = (int)DensityUtil.dipToPixel(context, 50);
		
		// toolbar button ids are 10 to 17
		rootButton = createButton(context, 10, R.drawable.tab_root_ov_icon, R.drawable.tab_root_ov_icon, false);
		explorerButton = createButton(context, 11, R.drawable.tab_explorer_normal_selector, R.drawable.tab_explorer_ov_icon, false);
		checkButton = createButton(context, 12, R.drawable.tab_check_normal_selector, R.drawable.tab_check_checked_selector, false);
		refreshButton = createButton(context, 13, R.drawable.tab_refresh_selector, R.drawable.tab_refresh_selector, false);
		sortButton = createButton(context, 14, R.drawable.tab_sort_selector, R.drawable.tab_sort_selector, false);
		deleteButton = createButton(context, 15, R.drawable.tab_del_selector, R.drawable.tab_del_selector, false);
		createFolderButton = createButton(context, 16, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false);
		createFileButton = createButton(context, 17, R.drawable.tab_createfile_selector, R.drawable.tab_createfile_selector, false);

		// Runs after all buttons exist so each one draws its background for its starting state.
		for (ToolbarButton im : buttons) {
			im.refreshBackground();
		}
	}


	/**
	 * Triggers the click of the first button whose id matches, which then reaches onClick; an id
	 * with no button does nothing.
	 */
	public void clickButton(int id) {
		for (Iterator iterator = buttons.iterator(); iterator.hasNext();) {
			ToolbarButton im = (ToolbarButton) iterator.next();
			if (id == im.getId()) {
				im.performClick();
				break;
			}
		}
	}

	/**
	 * Sets the checked state of the button with that id; unknown ids are ignored.
	 */
	public void setCheckButton(int id, boolean check) {
		for (Iterator iterator = buttons.iterator(); iterator.hasNext();) {
			ToolbarButton im = (ToolbarButton) iterator.next();
			if (id == im.getId()) {
				im.setChecked(check);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (tabClickListener != null) {
			tabClickListener.onTabClick(id);
		}
	}

	/**
	 * Returns false so the touch is not consumed and the button still gets its own press and click
	 * handling, whatever the listener returns.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (tabTouchListener != null) {
			tabTouchListener.onTabTouch(id, v, event);
		}

		return false;
	}

	public static interface TabClickListener {
		public void onTabClick(int id);
	}

	public static interface TabTouchListener {
		public boolean onTabTouch(int id, View v, MotionEvent event);
	}

	public static interface TabChangeListener {
	}

	public void setOnTabChangeListener(TabChangeListener tabChangeListener) {
	}

	public void setOnTabClickListener(TabClickListener tabClickListener) {
		this.tabClickListener = tabClickListener;
	}

	public void setOnTabTouchListener(TabTouchListener tabTouchListener) {
		this.tabTouchListener = tabTouchListener;
	}

}
