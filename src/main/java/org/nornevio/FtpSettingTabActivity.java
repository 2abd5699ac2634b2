/*
 * Hosts the FTP server settings screen as two tabs, one embedding FtpBasicSettingActivity and one
 * embedding FtpAdavancedSettingActivity. The add-or-edit mode is taken from the saved instance
 * state and then overridden by the "add" intent extra. It is exposed through isAddMode and saved
 * again in onSaveInstanceState. The theme is chosen from ViewerSettings before the window is
 * created.
 */
package org.nornevio;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;

public class FtpSettingTabActivity extends TabActivity {

	private TabHost tabHost;
	/**
	 * Stays true when neither the saved state nor the intent supplies a value.
	 */
	private boolean addMode = true;

	/**
	 * return add mode
	 */
	public boolean isAddMode() {
		return addMode;
	}

	/**{@inheritDoc}*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		int theme = ViewerSettings.getInstance().appTheme;
		switch (theme) {
			case 1:
				setTheme(R.style.AppCompat_NoActionBar_Black900);
				break;
			case 2:
			case 3:
				setTheme(R.style.AppCompat_NoActionBar_White);
				break;
		}

		// Window features must be requested before setContentView, and the theme must be set
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp_settingtab);

		if (savedInstanceState != null) {
			addMode = savedInstanceState.getBoolean("saved_add_mode", addMode);
		}
		// Read after the saved state, so an "add" extra from the launching screen takes priority
		// over the restored value.
		if (getIntent()!=null && getIntent().getExtras()!=null) {
			Bundle extra = getIntent().getExtras();
			if (extra != null) {
				addMode = extra.getBoolean("add", addMode);
			}
		}

		tabHost = getTabHost();
		tabHost.setup();

		// Index 0 labels the basic tab and index 1 the advanced tab.
		final String[] TAB_TITLES = {getString(R.string.ftp_basic_page), getString(R.string.ftp_advanced_page)};

		TabSpec tab1 = tabHost.newTabSpec("tag0");
		tab1.setContent(new Intent(this, FtpBasicSettingActivity.class));
		tab1.setIndicator(TAB_TITLES[0]);
		tabHost.addTab(tab1);

		TabSpec tab2 = tabHost.newTabSpec("tag1");
		tab2.setContent(new Intent(this, FtpAdavancedSettingActivity.class));
		tab2.setIndicator(TAB_TITLES[1]);
		tabHost.addTab(tab2);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tag) {
				// Maps the tag back to its tab index: "tag0" is 0 and "tag1" is 1.
				if (tag.equals("tag0")) {
					tabHost.setCurrentTab(0);
				} else if (tag.equals("tag1")) {
					tabHost.setCurrentTab(1);
					tabHost.getCurrentView();
				} 
			}
		});
		tabHost.setCurrentTab(0);
	}

	/**{@inheritDoc}*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate under the same key.
		outState.putBoolean("saved_add_mode", addMode);
	}
}
