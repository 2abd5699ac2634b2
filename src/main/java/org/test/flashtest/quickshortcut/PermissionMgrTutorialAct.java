/*
 * Shows a two-page swipeable tutorial of screenshots with captions. A close button on the last
 * page, or the back key, finishes the activity with RESULT_OK and a boolean "result" extra set to
 * true. The adapter creates a TutorialPageFragment for each page and passes position, image, page
 * count and caption as arguments. The fragment reads these in onCreate and binds them to its views
 * in onCreateView. On opening, the activity also creates an empty marker file under
 * AppPaths.zipperRootDir if it is not already there.
 */
package org.test.flashtest.quickshortcut;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import app.bitmapcache.ViewerSettings;
import app.settings.AppPaths;
import app.ui.ArgsClearingFragment;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.InkPageIndicator;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;

public class PermissionMgrTutorialAct extends MyAppCompatActivity {

	private ViewPager viewPager;
	private TutorialPagerAdapter adapter;
	
	/**
	 * titles, imageResIds and descriptions are parallel arrays indexed by page position and must
	 * keep the same length, because count comes from titles alone.
	 */
	class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		final String[] titles = {"ScreenShot-1", "ScreenShot-2"};
		final int[] imageResIds = {R.drawable.permission_mgr_screenshot1, R.drawable.permission_mgr_screenshot2};
		final String[] descriptions = {"Select an applicatin", "On/Off permission"};
		private int count = titles.length;

		public TutorialPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// position must lie between 0 and count - 1, since both arrays are indexed directly.
			int imgId = imageResIds[position];
			String text = descriptions[position];
			return TutorialPageFragment.newInstance(position, imgId, count, text);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps any non-negative position inside titles.
			return titles[position % titles.length];
		}

		@Override
		public int getCount() {
			return count;
		}

		/**
		 * Every page reports the same icon.
		 */
		@Override
		public int getIconResId(int index) {
			return R.drawable.ab_box;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the inflated layout uses
		// it. Any appTheme other than 1 keeps the manifest theme.
		if (ViewerSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_tutorial_act_layout1);
		setTitle(R.string.how_to_use);
		adapter = new TutorialPagerAdapter(getSupportFragmentManager());

		viewPager = findViewById(R.id.pager);
		viewPager.setAdapter(adapter);

		// The indicator view must be one of the two handled types. Any view that is not a
		// CirclePageIndicator is cast to InkPageIndicator.
		View indView = findViewById(R.id.indicator);
		if (indView instanceof CirclePageIndicator) {
			CirclePageIndicator indicator = (CirclePageIndicator)indView;
			indicator.setViewPager(viewPager);
			indicator.setFillColor(Color.parseColor("#0000ff"));
			indicator.setStrokeColor(Color.parseColor("#0000ff"));
		} else {
			InkPageIndicator indicator = (InkPageIndicator)indView;
			indicator.setViewPager(viewPager);
		}

		// Marker file recording that the permission tutorial was shown
		try {
			// createNewFile returns false without error when the file already exists. Other
			// failures, such as a missing directory, are only logged.
			File marker = new File(AppPaths.zipperRootDir, ".permissionExplain");
			marker.createNewFile();
		} catch(Exception e) {
			AppLog.logThrowable(e);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's chosen language after a configuration change.
		FileIntentUtils.applyLanguage(this);
	}
	
	public static class TutorialPageFragment extends ArgsClearingFragment implements View.OnClickListener {
		private Button closeButton;
		private TextView expTv;
		private ImageView iv;
		int position;
		String text;
		int totalPages;
		int imageResId;
		/**
		 * Set in onAttach only when the host is this activity. Otherwise it stays null and the
		 * close button does nothing.
		 */
		PermissionMgrTutorialAct activity;
		
		private void bindViews(View frgView) {
			expTv = frgView.findViewById(R.id.expTv);
			iv = frgView.findViewById(R.id.imageIv);
			closeButton = frgView.findViewById(R.id.closeButton);
			expTv.setText(text);
			iv.setImageResource(imageResId);
			// The close button appears only on the last page. With totalPages 2, that is position
			// 1.
			if (position == totalPages - 1) {
				closeButton.setOnClickListener(this);
				closeButton.setVisibility(View.VISIBLE);
			} else {
				closeButton.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Factory method for this fragment class. Constructs a new fragment for the given page number.
		 */
		public static TutorialPageFragment newInstance(int position, int resId, int totalPage, String text) {
			TutorialPageFragment frg = new TutorialPageFragment();
			Bundle args = new Bundle(1);
			// These keys must match the ones read back in onCreate.
			args.putInt("pos", position);
			args.putInt("resourceid", resId);
			args.putInt("totalpage", totalPage);
			args.putString("text", text);
			frg.setArguments(args);
			return frg;
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			if (context instanceof PermissionMgrTutorialAct) {
				this.activity = (PermissionMgrTutorialAct)context;
			}
		}

		@Override
		public void onClick(View v) {
			if (closeButton ==  v) {
				if (activity != null) {
					activity.finishWithResult(true);
				}
			} 
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments, the int fields stay 0 and text stays null.
			if (getArguments() != null) {
				position = getArguments().getInt("pos");
				imageResId = getArguments().getInt("resourceid");
				totalPages = getArguments().getInt("totalpage");
				text = getArguments().getString("text");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflating with a null parent means the root view does not get layout params from the
			// container.
			View v = inflater.inflate(R.layout.wifi_tutorial_act_page1, null);
			bindViews(v);
			return v;
		}
	}

	@Override
	public void onBackPressed() {
		// Back always ends the whole tutorial with a true result instead of moving to the previous
		// page.
		finishWithResult(true);
	}
	
	/**
	 * force is stored as the "result" extra, and the result code is always RESULT_OK.
	 */
	private void finishWithResult(boolean force) {
		Intent aData = new Intent();
		aData.putExtra("result", force);
		setResult(RESULT_OK, aData);
		finish();
	}
}
