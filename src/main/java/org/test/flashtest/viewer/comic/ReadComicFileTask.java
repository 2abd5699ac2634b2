package org.test.flashtest.viewer.comic;

import android.view.View;
import android.widget.Toast;

import app.history.ComicHistoryDao;

import viewer.thumbnails.ThumbnailPagerAdapter;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.StringUtils;

/**
 * Loads comic pages and records history on a worker thread, then builds the pagers on the UI
 * thread.
 */
public class ReadComicFileTask extends CommonTask<Void, Void, Void> {

  private boolean loading;
  private final ComicViewerFastActivity activity;

  public ReadComicFileTask(ComicViewerFastActivity activity) {
    this.activity = activity;
  }

  private void setupPager() {
    activity.thumbnailAdapter = new ThumbnailPagerAdapter(activity, page -> goToPage(page));
    activity.thumbnailView.setAdapter(activity.thumbnailAdapter);
  }

  /**
   * History errors are only logged, so a database failure never stops the comic from opening.
   */
  private void saveHistory() {
    // history db
    try {
      ComicHistoryDao comicHistoryDao = new ComicHistoryDao(ImageViewerApp.historyDb);
      // Old entries are trimmed at most once per activity instance.
      if (!activity.historyTrimmed) {
        activity.historyTrimmed = true;
        comicHistoryDao.trimOldEntries();
      }
      // Keeps one row per absolute path: an existing row gets a new time and size, otherwise a row
      // is inserted.
      Integer id = comicHistoryDao.findIdByPath(activity.comicFile.getAbsolutePath());
      if (id != null) {
        comicHistoryDao.update(
            id.intValue(),
            activity.fileType,
            activity.comicFile.getAbsolutePath(),
            System.currentTimeMillis(),
            activity.openedFile.length(),
            "");
      } else {
        comicHistoryDao.insert(
            activity.fileType,
            activity.comicFile.getAbsolutePath(),
            System.currentTimeMillis(),
            activity.openedFile.length(),
            "");
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  /**
   * Jumps without smooth scrolling and saves progress on every jump.
   */
  private void goToPage(int page) {
    if (activity.viewPager != null) {
      activity.viewPager.setCurrentItem(page, false);
    }
    ComicViewerUtil.saveProgress(activity);
  }

  public boolean isLoading() {
    return loading;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    activity.progressView.setVisibility(View.VISIBLE);
    loading = true;
  }

  /**
   * cancel(false) does not interrupt the worker thread, so the page source is cancelled
   * separately.
   */
  public void stopTask() {
    this.loading = false;
    try {
      if (activity.pageSource != null) {
        activity.pageSource.cancel();
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
    cancel(false);
  }

  @Override
  protected Void doInBackground(Void... params) {
    activity.loadPages();

    saveHistory();
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);

    // Nothing is touched once the activity is finishing.
    if (activity.isFinishing()) {
      return;
    }

    activity.progressView.setVisibility(View.GONE);
    // The progress view is hidden even for a cancelled task, before this check.
    if (isCancelled()) {
      return;
    }

    activity.pagerAdapter = new ComicPagerAdapter(activity, activity.getSupportFragmentManager());
    activity.viewPager.setAdapter(activity.pagerAdapter);
    activity.viewPager.setOffscreenPageLimit(2);
    loading = false;

    if (activity.pageSource.getCount() > 0) {

      activity.pageLayout.setVisibility(View.VISIBLE);
      activity.onPagesLoaded();

      int pos = 0;
      // An archive starts at its first entry. A single image file starts at its own index among
      // the loaded entries.
      if (activity.fileType != 1) {
        activity.currentEntryName = activity.pageSource.getEntryName(pos);
      } else {// image file
        activity.currentEntryName = activity.openedFile.getAbsolutePath();
        pos = activity.pageSource.indexOfName(activity.currentEntryName);
      }
      // Jumps to the last-read entry only if it is still present; otherwise pos stays as set
      // above.
      if (activity.moveLastPos && StringUtils.isNotEmpty(activity.lastEntryName)) {
        int nPos = activity.pageSource.indexOfName(activity.lastEntryName);
        if (nPos >= 0) {
          activity.currentEntryName = activity.lastEntryName;
          pos = nPos;
          Toasts.showResToastDuration(
              activity, R.string.move_lastpos_automatically_when_open, Toast.LENGTH_SHORT);
        }
      }
      // zoomLevel holds the start page. The delayed refresh runs only if the pager is still on
      // that page after 1.5 s.
      activity.pagerAdapter.zoomLevel = pos;
      activity.viewPager.setCurrentItem(pos);
      activity.viewPager
          .postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  if (activity.isFinishing()) {
                    return;
                  }
                  try {
                    if (activity.pagerAdapter != null
                        && activity.pagerAdapter.zoomLevel == activity.viewPager.getCurrentItem()) {
                      activity.refreshPage(activity.pagerAdapter.zoomLevel);
                    }
                  } catch (Exception e) {
                    AppLog.logThrowable(e);
                  }
                }
              },
              1500);

      // The thumbnail pager is built after the main pager, which thumbnail taps drive.
      setupPager();

      if (activity.autoPlay) {
        activity.startAutoPlay();
      }
    } else {
      // With no pages, the pager is hidden and a message is shown. The page slider is shown in
      // both cases.
      activity.pageLayout.setVisibility(View.INVISIBLE);
      activity.showEmptyMessage(activity.getString(R.string.msg_imgfile_not_exist));
    }
    ComicViewerUtil.showPageSlider(activity);
  }
}
