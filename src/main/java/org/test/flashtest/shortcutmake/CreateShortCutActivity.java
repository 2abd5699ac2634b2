/*
 * Hosts two tabbed pages, an AppListFragment and an ActivityListFragment, in a ViewPager driven by
 * a SlidingTabLayout. onCreate finds the views, schedules the pager adapter to be attached a
 * moment later, and shows an explanation dialog the first time the screen is opened. The two
 * setters store fragment references, and the action-bar search button uses them to toggle search
 * on whichever page is current.
 */
package org.test.flashtest.shortcutmake;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.shortcut.ActivityListFragment;
import app.shortcut.AppListFragment;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.util.FileIntentUtils;

public class CreateShortCutActivity extends MyAppCompatActivity {
    /**
     * Private preference file whose only use here is the flag recording that the explanation
     * dialog was shown.
     */
    private final String prefsName = "CreateShortCut_Setting";
    private final String explainPopupKey = "pref_key_launched_explain_popup";

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    /**
     * Null until setActivityFragment is called; the search button checks for null and uses this
     * field on page 0.
     */
    private AppListFragment activityFragment;
    /**
     * Null until setAppFragment is called; the search button uses it on page 1.
     */
    private ActivityListFragment appFragment;

    /**
     * The flag is written right after the dialog is shown, so later launches skip the dialog while
     * the preference stays set; apply writes it without blocking.
     */
    private void showExplainPopupIfFirstLaunch() {
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (!prefs.getBoolean(explainPopupKey, false)) {
            String title = getString(R.string.notice_caption);
            String msg = getString(R.string.create_cut_explain_this_function);
            DialogHelper.showMessageDialogSafely(this, title, msg);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(explainPopupKey, true);
            editor.apply();
        }
    }

    private void setupViewPager() {
        tabLayout.setDistributeEvenly(true);
        // Every page change resets the action bar title to the same string; the check skips this
        // while the activity is closing.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
                if (!isFinishing()) {
                    setActionBarTitle(getString(R.string.create_cut_appname));
                }
            }
        });

        // The adapter is created 100 ms later on the tab view and skipped if the activity is
        // finishing by then, so the pager stays empty until this runs.
        tabLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                ShortCutPagerAdapter adapter = new ShortCutPagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(adapter);
                tabLayout.setViewPager(viewPager);
            }
        }, 100);
    }

    /**
     * return current view Pager
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setAppFragment(ActivityListFragment f) {
        this.appFragment = f;
    }

    public void setActivityFragment(AppListFragment f) {
        this.activityFragment = f;
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_shortcut_make_main_activity);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 2 keeps both pages alive when switching tabs, so neither page is rebuilt.
        viewPager.setOffscreenPageLimit(2); // Tab 페이지 2개니깐....
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        setupViewPager();

        showExplainPopupIfFirstLaunch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_for_actionbar_shortcut, menu);

        MenuItem menuItem = menu.findItem(R.id.action_layout);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The menu item shows a custom layout instead of a plain item, so the click listener is
        // attached directly to that layout's search button.
        View mView = inflater.inflate(R.layout.quick_shortcut_make_actionbar, null);
        menuItem.setActionView(mView);
        mView.findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current page picks the fragment: page 0 toggles search on activityFragment
                // and page 1 on appFragment. A visible search is cleared on page 0 and closed on
                // page 1, and nothing happens if the fragment is null or reports its activity
                // gone.
                int curPosition = viewPager.getCurrentItem();
                switch (curPosition) {
                case 0:
                    if (activityFragment != null && !activityFragment.isActivityGone()) {
                        if (!activityFragment.isSearchVisible()) {
                            activityFragment.showSearch();
                        } else {
                            activityFragment.clearSearch();
                        }
                    }
                    break;
                case 1:
                    if (appFragment != null && !appFragment.isActivityGone()) {
                        if (!appFragment.isSearchVisible()) {
                            appFragment.showSearch();
                        } else {
                            appFragment.closeSearch();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @ClassName : ShortCutPagerAdapter
     * @Description : sliding tab 담당 ViewPager의 Fragment 설정
     */
    class ShortCutPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are read from resources when the adapter is built, and their count, 2, sets how
         * many pages exist.
         */
        private String[] titles = new String[] { getString(R.string.create_cut_app),
                getString(R.string.create_cut_activity) };

        /**
         * Constructor of the class
         *
         * @param fm fragment manager for the pages
         */
        public ShortCutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {

            case 0:
                return new AppListFragment();

            case 1:
                return new ActivityListFragment();
            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position comes from the pager, so it stays within 0..1 and can index titles
            // directly.
            return titles[position];
        }

    }
}
