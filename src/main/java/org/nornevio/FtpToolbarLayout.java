/*
 * Horizontal toolbar of eight fixed ToolbarButtons, each 50dp square, with ids 10 to 17 in
 * creation order: disconnect, close, unselect, refresh, delete, create folder, upload, download.
 * Every button reports its click to this layout, which passes the button id and the view to the
 * registered OnTabClickListener. Callers drive buttons by id: performClickById simulates a tap,
 * and setCheckButton sets the checked state. Only the disconnect button is checkable. Its checked
 * image is the connect selector, so one button shows both states. All three constructors run init,
 * so the buttons exist whether the layout is created in code or inflated from XML.
 */
package org.nornevio;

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

public class FtpToolbarLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	/**
	 * This is the only listener kept; the change and touch listener setters ignore their argument.
	 */
	private OnTabClickListener tabClickListener;

	/**
	 * Set at the start of init, before any createButton call reads them for the layout params.
	 */
	private int buttonWidth, buttonHeight;
	/**
	 * Holds every ToolbarButton in creation order; the id lookups search this list.
	 */
	private ArrayList buttons = new ArrayList();
	private ToolbarButton disconnectButton;
	private ToolbarButton closeButton;
	private ToolbarButton refreshButton;
	private ToolbarButton deleteButton;
	private ToolbarButton unselectButton;
    private ToolbarButton uploadButton;
    private ToolbarButton downloadButton;
    private ToolbarButton createFolderButton;

	public FtpToolbarLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Registers this layout as the click and touch listener, then adds the button to both the list
	 * and the view. setCheckEnable is applied again after setImageButtons.
	 */
	private ToolbarButton createButton(Context context, int id, int resIdNormal, int resIdChecked, boolean checkable) {
		ToolbarButton button = new ToolbarButton(context);
		button.setId(id);
		button.setCheckEnable(checkable);
		button.setOnClickListener(this);
		button.setOnTouchListener(this);
		
		button.setImageButtons(resIdNormal, resIdChecked);
		button.setCheckEnable(checkable);
		buttons.add(button);
		addView(button, new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
		return button;
	}

	public void init(Context context) {
		buttonWidth = (int) DensityUtil.dpToPx(context, 50);
		buttonHeight = (int) DensityUtil.dpToPx(context, 50);
        int iconResId = R.drawable.ftp_connect_selector; // connect
		disconnectButton = createButton(context, 10, R.drawable.ftp_disconnect_selector, iconResId, true);
		closeButton = createButton(context, 11, R.drawable.ftp_close_selector, R.drawable.ftp_close_selector, false);
		unselectButton = createButton(context, 12, R.drawable.ftp_unselect_selector, R.drawable.ftp_select_selector, false);
		refreshButton = createButton(context, 13, R.drawable.ftp_refresh_selector, R.drawable.ftp_refresh_selector, false);
		deleteButton = createButton(context, 14, R.drawable.ftp_delete_selector, R.drawable.ftp_delete_selector, false);
        createFolderButton = createButton(context, 15, R.drawable.tab_createfolder_selector, R.drawable.tab_createfolder_selector, false);
		uploadButton = createButton(context, 16, R.drawable.ftp_upload_selector, R.drawable.ftp_upload_selector, false);
		downloadButton = createButton(context, 17, R.drawable.ftp_download_selector, R.drawable.ftp_download_selector, false);

		// Backgrounds are refreshed once all buttons exist.
		for (Object obj : buttons) {
			ToolbarButton btn = (ToolbarButton) obj;
			btn.refreshBackground();
		}
	}

	/**
	 * Linear search that stops at the first matching id. For example, id 13 taps refresh, and an
	 * unknown id does nothing.
	 */
	public void performClickById(int id) {
		Iterator iterator = buttons.iterator();
		ToolbarButton button;
		while (iterator.hasNext()) {
			button = (ToolbarButton) iterator.next();
			if (id == button.getId()) {
				button.performClick();
				break;
			}
		}
	}

	public void onClick(View v) {
		// The view's id is one of 10 to 17 given in init, and it is passed unchanged to the
		// listener.
		int tabId = v.getId();

		// fire listener
		if (tabClickListener != null) {
			tabClickListener.onTabClick(tabId, (ToolbarButton) v);
		}
	}

	/**{@inheritDoc}*/
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		v.getId();
		// Returning false leaves the touch unconsumed, so the click listener still fires.
		return false;
	}

	/**
	 * For example, setCheckButton(10, true) shows the disconnect button's checked image, the
	 * connect selector. Unknown ids are ignored.
	 */
	public void setCheckButton(int id, boolean isChecked) {
		Iterator iterator = buttons.iterator();
		ToolbarButton button;
		while (iterator.hasNext()) {
			button = (ToolbarButton) iterator.next();
			if (id == button.getId()) {
				button.setChecked(isChecked);
				break;
			}
		}
	}


	public FtpToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FtpToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Ignores its argument; no change listener is stored.
	 */
	public void setOnTabChangeListener(OnTabChangeListener l) {
	}

	public void setOnTabClickListener(OnTabClickListener l) {
		this.tabClickListener = l;
	}

	/**
	 * Ignores its argument; touches are never forwarded.
	 */
	public void setOnTabTouchListener(OnTabTouchListener l) {
	}

	public interface OnTabTouchListener {
	}

	public interface OnTabChangeListener {
	}

	/**
	 * Receives the clicked button's id, 10 to 17, together with the button itself.
	 */
	public interface OnTabClickListener {
		void onTabClick(int tabId, ToolbarButton button);
	}
}
