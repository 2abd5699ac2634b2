/*
 * An ActivityGroup that embeds one RootFileBrowserAct and shows it inside a two-page pager. Page 0
 * is a folder-tree panel inflated on first use, and page 1 is the embedded activity's decor view.
 * onCreate sets up the views, registers the browser intent under key 10 and wires the toolbar
 * listeners, which also start the embedded activity. It then installs the pager adapter and loads
 * the ad. Key events, back presses and options menus go to the current embedded activity. Toolbar
 * buttons call numbered browser actions and show a tooltip while touched, and arrows on the bottom
 * bar show whether it can scroll further in portrait or square layouts.
 */
package org.test.flashtest.browser.root;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.filetree.FileTreePanel;

import app.bitmapcache.ViewerSettings;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.AdManager;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.control.CustomViewPager;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.NetworkStatus;
import org.test.flashtest.util.ViewUtil;

public class RootFileActGroup extends ActivityGroup {
    private CircleButton fab;
    private View leftWing;
    private ImageView leftArrow, rightArrow;
    /**
     * Raw maps keyed by tab id; only key 10 is ever filled, holding the browser's intent and its
     * title.
     */
    protected HashMap titles, intents;
    /**
     * Decor view of the embedded browser activity. startBrowserActivity sets it and the adapter
     * returns it as page 1.
     */
    private View browserView;
    private HorizontalScrollView bottomBar;
    private CustomViewPager viewPager;
    private RootPagerAdapter pagerAdapter;
    /**
     * Created together with the left page the first time the pager builds page 0, and null until
     * then. notifyWing and onDestroy both check for null.
     */
    private FileTreePanel wingController;
    private RootToolbarLayout toolbarLayout;
    private TextView toolbarInfo;
    private LocalActivityManager activityManager;
    private ProgressBar loadingBar;
    /**
     * Time of the last toolbar click that was accepted, used for the 500 ms debounce in
     * setupToolbarListeners.
     */
    private long lastTouchTime = 0;
    private AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Must run after setContentView, since it looks every view up by id in the group's own layout.
     */
    private void initViews() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        bottomBar = (HorizontalScrollView) findViewById(R.id.bottomBar);
        toolbarLayout = (RootToolbarLayout) findViewById(R.id.toolbarLayout);
        toolbarInfo = (TextView) findViewById(R.id.rightToolbarInfo);
        leftArrow = (ImageView) findViewById(R.id.leftArrowview);
        rightArrow = (ImageView) findViewById(R.id.rightArrowview);
        fab = (CircleButton) findViewById(R.id.fab);
        loadingBar = (ProgressBar) findViewById(R.id.loadingPb);

        // After a touch on the bottom bar ends or is canceled, the arrows are refreshed for the
        // new scroll position. Returning false lets the scroll view still handle the touch.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                try {
                    int action = arg1.getAction();
                    int evAction = (action & MotionEvent.ACTION_MASK);
                    switch (evAction) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            updateArrows();
                            break;
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                return false;
            }
        });

        // The floating button opens the embedded activity's options menu. AppCompat activities go
        // through a key-sending helper, and other activities call openOptionsMenu directly.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity currentAct = getLocalActivityManager().getCurrentActivity();
                if (currentAct != null) {
                    if (currentAct instanceof AppCompatActivity) {
                        ViewUtil.sendMenuKeyWorkaround((AppCompatActivity) currentAct);
                    } else {
                        currentAct.openOptionsMenu();
                    }
                }
            }
        });
    }

    /**
     * Must run after intents and titles are created. It ends by wiring the toolbar, which also
     * starts the browser activity.
     */
    private void setupBrowserTab() {
        getIntent();
        Intent browserTab = new Intent(this, RootFileBrowserAct.class);
        // 10 is the key of the browser tab
        intents.put(10, browserTab);
        titles.put(10, getString(R.string.pref_fb_root_explorer));

        setupToolbarListeners();
    }

    /**
     * Returns 1 for portrait, 2 for landscape and 3 for a square display, based on the current
     * display size. For example, 1080x1920 gives 1 and 1920x1080 gives 2. RootPagerAdapter uses it
     * to size the side page.
     */
    private int getLayoutMode() {
        getWindowManager().getDefaultDisplay().getOrientation();
        Display display = getWindowManager().getDefaultDisplay();
        int displayMode = 0;
        if (display.getWidth() == display.getHeight())
            displayMode = 3;
        else if (display.getWidth() < display.getHeight()) // Portrait
            displayMode = 1;
        else
            // Landscape
            displayMode = 2;

        return displayMode;
    }

    /**
     * The ad area is hidden for network types 0 and -1 or when FileIntentUtils.isEnabled is false.
     * Otherwise it is shown and AdManager fills the container.
     */
    private void setupAd() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);

        int networkType = NetworkStatus.getInstance().getNetworkType(this);
        if (networkType == 0 || networkType == -1 || FileIntentUtils.isEnabled() == false) {
            adLayout.setVisibility(View.GONE);
        } else {
            adLayout.setVisibility(View.VISIBLE);

            ImageView selfAdIv = (ImageView) findViewById(R.id.selfAdIv);
            ViewGroup adContainer = (ViewGroup) findViewById(R.id.adContainerLayout);
            AdManager.loadAd(this, adContainer, adLayout, selfAdIv);
        }
    }

    /**
     * Page 1 is selected without animation, so the group opens on the browser and the tree panel
     * sits to its left. The page-change callbacks do nothing.
     */
    private void setupPager() {
        pagerAdapter = new RootPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * In portrait or square layouts, the arrows follow the bottom bar's horizontal scroll. At 0
     * only the right arrow shows; from 1 to 179 both show; from 180 on only the left arrow shows.
     * For example, scrollX 100 shows both and 200 hides the right arrow. Landscape hides both.
     */
    private void updateArrows() {
        getWindowManager().getDefaultDisplay().getOrientation();
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() == display.getHeight() || display.getWidth() < display.getHeight()) { // Square or portrait
            int left = bottomBar.getScrollX();
            int top = bottomBar.getScrollY();
            AppLog.logDebug("Zipper", "left=" + left + "," + "top=" + top);
            if (left <= 0) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                if (left >= 180) {
                    rightArrow.setVisibility(View.GONE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Landscape
            leftArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
        }

    }

    /**
     * While the embedded RootFileBrowserAct has a window callback, every key event goes straight
     * to it and the group's own key handling is skipped. Any other case falls back to the default
     * dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Activity currentAct;
        if (getLocalActivityManager().getCurrentActivity() != null) {
            currentAct = getLocalActivityManager().getCurrentActivity();
            if (currentAct != null && currentAct.getWindow() != null && currentAct.getWindow().getCallback() != null) {
                if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                    return currentAct.getWindow().getCallback().dispatchKeyEvent(event);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back is always passed to the embedded activity, so the group itself never handles back
        // here.
        Activity currentAct = activityManager.getCurrentActivity();
        currentAct.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The arrows depend on whether the display is wider than tall, so they are refreshed when
        // the configuration changes.
        updateArrows();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any view is inflated to take
        // effect.
        if (ViewerSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        // Window features have to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Assigned before setupBrowserTab, because startBrowserActivity uses activityManager.
        activityManager = getLocalActivityManager();
        setContentView(R.layout.root_file_actgrp);
        initViews();

        // Both maps must exist before setupBrowserTab fills key 10.
        intents = new HashMap();
        titles = new HashMap();

        // setup Browser Tab
        setupBrowserTab();

        // setupBrowserTab has already started the browser, so browserView is set when this adapter
        // first builds page 1.
        setupPager();

        // Throwable is caught so that a failure while loading the ad cannot stop the group from
        // being created.
        try {
            setupAd();
        } catch (Throwable th) {
            AppLog.logThrowable(th);
        }

        FileIntentUtils.applyLanguage(this);
    }

    /**
     * The options menu comes entirely from the current embedded activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Activity currentAct = activityManager.getCurrentActivity();
        return currentAct.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Activity currentAct = activityManager.getCurrentActivity();
        return currentAct.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Activity currentAct = activityManager.getCurrentActivity();
        return currentAct.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Activity currentAct = activityManager.getCurrentActivity();
        return currentAct.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt through the embedded activity's onCreateOptionsMenu each
        // time it is prepared, so items from an earlier display are not kept.
        menu.clear();
        Activity currentAct = activityManager.getCurrentActivity();
        return currentAct.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // An exception from super.onResume is logged and ignored, so the arrows are still
        // refreshed.
        try {
            super.onResume();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        updateArrows();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tree panel exists only after page 0 has been built, hence the null check before
        // stopping its loading.
        if (wingController != null) {
            wingController.stopLoading();
        }
    }

    /**
     * Goes through the toolbar's clickButton, so the same TabClickListener below handles it.
     */
    public void selectTab(int index) {
        toolbarLayout.clickButton(index);
    }

    public void setupToolbarListeners() {
        // Clicks less than 500 ms after the last accepted one are dropped, and only accepted
        // clicks update lastTouchTime. With clicks at 0, 300 and 600 ms, the one at 300 is ignored
        // and the one at 600 is accepted. Each button id then calls a method on the embedded
        // RootFileBrowserAct and does nothing when it is not the current activity.
        toolbarLayout.setOnTabClickListener(new RootToolbarLayout.TabClickListener() {

            @Override
            public void onTabClick(int buttonId) {
                long thisTime = System.currentTimeMillis();
                AppLog.logDebug("Zipper", "thisTime - mLastTouchTime=" + (thisTime - lastTouchTime));
                if (thisTime - lastTouchTime < 500)
                    return;
                lastTouchTime = thisTime;


                if (buttonId == 14) { // sort
                    Activity currentAct = activityManager.getCurrentActivity();
                    if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                        ((RootFileBrowserAct) currentAct).showSortDialog();
                    }
                } else if (buttonId == 13) { // refresh
                    Activity currentAct = activityManager.getCurrentActivity();
                    if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                        ((RootFileBrowserAct) currentAct).refreshList();
                    }
                } else if (buttonId == 12) { // select mode
                    Activity currentAct = activityManager.getCurrentActivity();
                    if (currentAct != null) {
                        boolean available = false;
                        if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                            if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                                available = ((RootFileBrowserAct) currentAct).toggleMultiSelect();
                            }

                            // The select-mode button's checked state is set from the value
                            // toggleMultiSelect returns.
                            toolbarLayout.setCheckButton(12, available);
                        }
                    }
                } else if (buttonId == 16) { // create folder
                    Activity currentAct = activityManager.getCurrentActivity();
                    if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                        ((RootFileBrowserAct) currentAct).createFolder();
                    }
                } else if (buttonId == 11) { // explorer
                    Activity currentAct = activityManager.getCurrentActivity();
                    if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                        ((RootFileBrowserAct) currentAct).showVolumeMenu();
                    }
                } else if (buttonId == 15) { // delete
                    Activity currentAct = activityManager.getCurrentActivity();
                    if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                        ((RootFileBrowserAct) currentAct).deleteSelected(null);
                    }
                } else if (buttonId == 17) { // create file
                    Activity currentAct = activityManager.getCurrentActivity();
                    if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                        ((RootFileBrowserAct) currentAct).createFile();
                    }
                }
            }
        });

        // While a button is touched, the info view shows that button's tooltip text. It appears on
        // down, hides on up or cancel, and ids with no text hide it at once. Returning false lets
        // the click listener still receive the touch.
        toolbarLayout.setOnTabTouchListener(new RootToolbarLayout.TabTouchListener() {

            @Override
            public boolean onTabTouch(int buttonId, View v, MotionEvent event) {
                try {
                    String info = "";
                    if (buttonId == 14) {
                        info = getString(R.string.tooltip_sort);
                    } else if (buttonId == 13) {
                        info = getString(R.string.tooltip_refresh);
                    } else if (buttonId == 12) {
                        info = getString(R.string.tooltip_select_mode);
                    } else if (buttonId == 16) {
                        info = getString(R.string.tooltip_create_folder);
                    } else if (buttonId == 17) {
                        info = getString(R.string.tootltip_create_file);
                    } else if (buttonId == 15) {
                        info = getString(R.string.tooltip_delete);
                    } else if (buttonId == 11) {
                        info = getString(R.string.tooltip_explorer);
                    }

                    toolbarInfo.setText(info);
                    if (!TextUtils.isEmpty(info)) {
                        int action = event.getAction();
                        int evAction = (action & MotionEvent.ACTION_MASK);
                        switch (evAction) {
                            case MotionEvent.ACTION_DOWN:
                                ViewGroup.LayoutParams lp = toolbarInfo.getLayoutParams();
                                if (lp instanceof RelativeLayout.LayoutParams) {
                                    int[] buttonLoc = new int[2];
                                    v.getLocationOnScreen(buttonLoc);
                                    int x = buttonLoc[0];
                                    toolbarInfo.getLocationOnScreen(buttonLoc);
                                    int w = toolbarInfo.getWidth();

                                    // move the tooltip to the other side when it overlaps the button
                                    if (Math.abs(buttonLoc[0] - x) < w) {
                                        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) lp;
                                        // The rule array returned by getRules is edited in place,
                                        // so no new layout params are set; invalidate follows the
                                        // change.
                                        if (rllp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0) {
                                            rllp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = RelativeLayout.TRUE;
                                            rllp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = 0;
                                        } else if (rllp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) {
                                            rllp.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] = RelativeLayout.TRUE;
                                            rllp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = 0;
                                        }
                                        toolbarInfo.invalidate();
                                    }
                                }
                                toolbarInfo.setVisibility(View.VISIBLE);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                toolbarInfo.setVisibility(View.GONE);
                                break;
                            case MotionEvent.ACTION_UP:
                                toolbarInfo.setVisibility(View.GONE);
                                break;
                        }
                    } else {
                        toolbarInfo.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                return false;
            }
        });

        // show browser
        Intent intent = (Intent) intents.get(10);
        String name = (String) titles.get(10);
        // The embedded browser is started only when both the intent and the title under key 10 are
        // present; the title also serves as the activity id.
        if (intent != null && name != null) {
            startBrowserActivity(name, intent);
        }
    }

    /**
     * Hands the directory's path to the embedded browser; it does nothing when the current
     * activity is not a RootFileBrowserAct.
     */
    public void navigateTo(File dir, boolean delay) {
        Activity currentAct = getLocalActivityManager().getCurrentActivity();
        if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
            ((RootFileBrowserAct) currentAct).navigateTo(dir.getPath(), delay);
        }
    }

    /**
     * Keeps the tree panel in step with the browser's location. It does nothing until page 0 has
     * created the panel.
     */
    public void notifyWing(String path, boolean delay) {
        if (wingController != null) {
            wingController.navigateTo(path, delay);
        }
    }

    public void setLoading(boolean loading) {
        if (loading) {
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    /**
     * The returned window's decor view becomes page 1. The adapter is set again so the pager
     * rebuilds its pages with the new view. During onCreate this runs before setupPager, while
     * pagerAdapter is still null, and the adapter set by setupPager first shows the view.
     */
    public void startBrowserActivity(String name, Intent intent) {
        browserView = activityManager.startActivity(name, intent).getDecorView();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(1, false);
    }

    /**
     * Supplies the group's two pages: the cached tree panel and the embedded browser view.
     */
    private class RootPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private LayoutInflater inflater;

        public RootPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Page 0 takes 0.7 of the pager width in landscape and 0.8 otherwise, with square layouts
         * also getting 0.8, so part of the next page stays visible. Every other position takes the
         * full width.
         */
        @Override
        public float getPageWidth(int position) {
            if (getLayoutMode() == 2) { // landscape
                if (position == 0 || position == 2)
                    return (float) 0.7;
            } else { // portrait
                if (position == 0 || position == 2)
                    return (float) 0.8;
            }
            return (float) 1;
        }

        @Override
        public int getCount() {
            // Two pages only: the tree panel at 0 and the browser at 1.
            return 2;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Page 0 is inflated once and cached in leftWing, and later calls return the same view
            // and panel. The tree starts at the embedded browser's currentPath, or at "/" when
            // that is empty or cannot be read. Page 1 is browserView itself.
            View view = null;
            if (position == 0) {
                if (leftWing == null) {
                    view = inflater.inflate(R.layout.root_file_actgrp_leftwing, null);
                    String folderPath = "/";
                    try {
                        Activity currentAct = getLocalActivityManager().getCurrentActivity();
                        if (currentAct != null && currentAct instanceof RootFileBrowserAct) {
                            RootFileBrowserAct act = (RootFileBrowserAct) currentAct;
                            if (!TextUtils.isEmpty(act.currentPath)) {
                                folderPath = act.currentPath;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                    wingController = new FileTreePanel(RootFileActGroup.this, (ViewGroup) view, folderPath);
                    leftWing = view;
                } else {
                    view = leftWing;
                }
            } else if (position == 1) {
                view = browserView;
            }

            ((ViewPager) container).addView(view, 0);
            return view;
        }

        @Override
        public void onClick(View arg0) {
        }

        /**
         * Only detaches the view; leftWing and wingController stay, so the panel is reused the
         * next time page 0 is built.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        /**
         * Returns no saved state, so the pager keeps no adapter state across saves.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

    }
}
