/*
 * Hosts three tabs (album, month, calendar), each running its own activity inside a TabHost,
 * switched by either the tab widget or a sliding tab strip. onCreate builds the tabs and registers
 * a receiver for media broadcasts. When MediaScanUtil.hasExternalVolume returns false, it also
 * shows the loading panel and starts a LoadingDbAscTask. When that call returns true, the task is
 * skipped and onResume offers a dialog that closes the activity. The floating button forwards
 * clicks to the current tab's showOptionMenu. The task is stopped on a finishing pause and in
 * onDestroy, where the receiver is also unregistered.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import callback.ResultCallback;

import com.github.clans.fab.FloatingActionButton;

import app.dialog.DialogHelper;

import org.dalvero.zipperplus.R;
import org.dalvero.zipperplus.photocalendar.loader.LoadingDbAscTask;
import org.test.flashtest.resizeimg.ResizeImgSlidingTabLayout;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import mediadb.MediaScanUtil;

/**
 * Photo album activity hosting the album, month and calendar tabs.
 */
public class PhotoAlbumTabActivity extends TabActivity implements View.OnClickListener {
  private final String logTag = "PhotoAlbumTabActivity";
  
  private LinearLayout loadingInfoLayout;
  private TabHost tabHost;
  private FloatingActionButton optionFab;
  private LoadingDbAscTask loadingTask;
  
  private ResizeImgSlidingTabLayout tabLayout;
  private TextView readProgressText;
  private ProgressBar readProgressBar;

  /**
   * Set once in onCreate; when true, loading is skipped and every resume prompts to close.
   */
  private boolean mediaScanning = false;

  /**
   * i picks the content activity: 0 album, 1 month, 2 calendar; the tag is what the change
   * listener matches later.
   */
  private void addTab(int i, String tag, String title, int iconId) {
    TabHost.TabSpec spec = tabHost.newTabSpec(tag);

    // Inflated against the tab widget without attaching, so it gets the widget's layout params and
    // setIndicator adds it later.
    View view = LayoutInflater.from(this).inflate(R.layout.album_tab_layout, getTabWidget(), false);
    TextView titleTv = (TextView) view.findViewById(R.id.titleTv);
    titleTv.setText(title);
    ImageView icon = (ImageView) view.findViewById(R.id.icon);
    icon.setImageResource(iconId);
    
    spec.setIndicator(view);

    switch (i) {
      case 0: // type:all
        spec.setContent(new Intent(this, ShowAlbumActivity.class));
        break;
      case 1:// type:month & img count show
        spec.setContent(new Intent(this, ShowMonthActivity.class));
        break;
      case 2: // type:calendar
        spec.setContent(new Intent(this, ShowCalendarActivity.class));
        break;
      default:
        break;
    }
    tabHost.addTab(spec);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private final BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts without an action are ignored; the receiver only logs and changes no state.
      if (action == null) {
        return;
      }
      if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
        AppLog.logDebug(logTag, "Medai Scanner Started");
      }
      else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
        AppLog.logDebug(logTag, "Medai Scanner Finshed");
      }
      else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
        AppLog.logDebug(logTag, "Medai Scanner Finshed");
      }
      else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
        AppLog.logDebug(logTag, "UnMounted");
      }
      else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
        AppLog.logDebug(logTag, "Ejected");
      }
    }
  };

  private void registerMediaReceiver() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
    filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    filter.addAction(Intent.ACTION_MEDIA_EJECT);
    // Media scanner and mount broadcasts carry a file: URI, so the filter must list that scheme or
    // they would never match.
    filter.addDataScheme(android.content.ContentResolver.SCHEME_FILE);
    // From Android 13 the registration takes an export flag; here the receiver is registered as
    // exported.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(mediaScanReceiver, filter);
    } else {
      registerReceiver(mediaScanReceiver, filter, Context.RECEIVER_EXPORTED);
    }
  }

  public void hideLoadingInfo() {
    loadingInfoLayout.setVisibility(View.GONE);
  }

  public void setReadProgress(int progress) {
    // The value is shown as a whole percent, e.g. 42 becomes "42%".
    readProgressText.setText(progress + "%");
  }

  public void showLoadingInfo() {
    loadingInfoLayout.setVisibility(View.VISIBLE);
  }

  @Override
  public void onClick(View v) {
    // Reference comparison: only the floating button has this activity as its click listener.
    if (optionFab == v) {
      // Returns the selected tab's activity; pages not extending BasePhotoCalendarActivity ignore
      // the click.
      Activity activity = getCurrentActivity();
      if (activity != null) {
        if (activity instanceof BasePhotoCalendarActivity) {
          ((BasePhotoCalendarActivity) activity).showOptionMenu(v);
        }
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the app's chosen language, since a configuration change can reset the locale.
    FileIntentUtils.applyLanguage(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.photo_album_tab);

    loadingInfoLayout = (LinearLayout) findViewById(R.id.loadingInfoLayout);
    readProgressText = (TextView) findViewById(R.id.readProgressTv);
    readProgressBar = (ProgressBar) findViewById(R.id.readingPbar);
    tabLayout = (ResizeImgSlidingTabLayout) findViewById(R.id.tab);

    optionFab = (FloatingActionButton) findViewById(R.id.fab);
    optionFab.setOnClickListener(this);

    mediaScanning = MediaScanUtil.hasExternalVolume(this);
    tabHost = getTabHost();

    tabHost.setup();

    String[] titles = new String[] { getString(R.string.ph_album_album), getString(R.string.ph_album_month),
        getString(R.string.ph_album_calendar) };
    int[] iconIds = new int[]{R.drawable.album_tab_album, R.drawable.album_tab_month, R.drawable.album_tab_calendar};

    // The dimension is truncated to whole pixels, e.g. 48.6 becomes 48.
    float tabHeight = (int) getResources().getDimension(R.dimen.photo_album_tab_height);

    // add tabs
    addTab(0, "tag0", titles[0], iconIds[0]);
    addTab(1, "tag1", titles[1], iconIds[1]);
    addTab(2, "tag2", titles[2], iconIds[2]);

    TabWidget tabWidget = tabHost.getTabWidget();
    // Runs after all three addTab calls, so every indicator gets the same fixed height.
    for (int i = 0; i < tabWidget.getChildCount(); i++) {
      tabWidget.getChildAt(i).getLayoutParams().height = (int) tabHeight;
    }
    
    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        if (tabId.equals("tag0")) {
          tabHost.setCurrentTab(0);
        }
        else if (tabId.equals("tag1")) {
          tabHost.setCurrentTab(1);
        }
        else if (tabId.equals("tag2")) {
          tabHost.setCurrentTab(2);
        }
      }
    });
    
    //set listener for sliding tab layout
    tabLayout.setDistributeEvenly(true);
    // Strip positions go straight to setCurrentTab, so the strip's title order must match the
    // addTab order.
    tabLayout.setTabTitles(new String[]{getString(R.string.ph_album_album), getString(R.string.ph_album_month), getString(R.string.ph_album_calendar)}, new ResizeImgSlidingTabLayout.TabSelectedListener() {
      @Override
      public void onTabSelected(int position) {
        tabHost.setCurrentTab(position);
      }
    });
    
    // Starts on the album tab before the receiver and the loading task are set up.
    tabHost.setCurrentTab(0);
    registerMediaReceiver();

    // start loading the thumbnail db, skipped while the media scanner is running
    if (!mediaScanning) {
      if (loadingTask != null) { // cancel a running loading task
        loadingTask.stopTask();
      }
      showLoadingInfo();
      // The task receives this activity and is started with a one-element Void array.
      loadingTask = new LoadingDbAscTask(this);
      loadingTask.startTask(new Void[] { null });
    }
  }

  @Override
  protected void onDestroy() {
    // Stops the task in case the activity was destroyed without a finishing pause.
    super.onDestroy();
    if (loadingTask != null) {
      loadingTask.stopTask();
    }
    // Pairs with the single registration in onCreate.
    unregisterReceiver(mediaScanReceiver);
    try {
      // Frees cached bitmaps; a failure here is logged, not rethrown, so teardown still completes.
      ImageLoader.getInstance().clearMemoryCache();
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The task is stopped early when finishing. The receiver is unregistered in onDestroy, which
    // pairs it with its single registration in onCreate.
    if (isFinishing()) {
      if (loadingTask != null) {
        loadingTask.stopTask();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Confirming the dialog finishes the activity; the flag never changes, so each resume shows it
    // again.
    if (mediaScanning) { // close while the media scanner is running
      DialogHelper.showConfirmDialog(this, getString(R.string.notice_caption),
          getString(R.string.msg_mediascanner_is_running_close_photoalbum), new ResultCallback() {
            @Override
            public void run(Object result) {
              finish();
            }
          });
    }
  }
}
