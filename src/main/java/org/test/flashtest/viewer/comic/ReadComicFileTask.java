/*
 * Loads a comic for ComicViewerFastActivity in three stages. Before the work it shows the progress
 * view. In the background it calls loadComic and records the file in the history database. Back on
 * the UI thread it builds the page adapter, picks the start page, schedules a delayed image
 * refresh, builds the thumbnail adapter and optionally starts auto-move. It reads and writes the
 * activity's fields directly, so loadComic must have filled pageSource, rootFile, openFile and
 * sourceType before onPostExecute runs. stopTask cancels the page source and the task without
 * interrupting it.
 */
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

public class ReadComicFileTask extends CommonTask<Void, Void, Void> {

  private boolean loading;
  private final ComicViewerFastActivity activity;

  public ReadComicFileTask(ComicViewerFastActivity activity) {
    this.activity = activity;
  }

  /**
   * A thumbnail tap jumps to that page without animation and hides the page seek bar.
   */
  private void setupPager() {
    activity.thumbnailAdapter = new ThumbnailPagerAdapter(activity, page -> goToPage(page));
    activity.thumbnailList.setAdapter(activity.thumbnailAdapter);
  }

  /**
   * Trims old entries once per activity, using historyTrimmed as the guard. It then updates the
   * row whose path matches or inserts a new one, stamping the current time and file length. Any
   * error is logged so the load still finishes.
   */
  private void saveHistory() {
    // history db
    try {
      ComicHistoryDao comicHistoryDao = new ComicHistoryDao(ImageViewerApp.historyDb);
      if (!activity.historyTrimmed) {
        activity.historyTrimmed = true;
        comicHistoryDao.trimOldEntries();
      }
      Integer id = comicHistoryDao.findIdByPath(activity.rootFile.getAbsolutePath());
      if (id != null) {
        comicHistoryDao.update(
            id.intValue(),
            activity.sourceType,
            activity.rootFile.getAbsolutePath(),
            System.currentTimeMillis(),
            activity.openFile.length(),
            "");
      } else {
        comicHistoryDao.insert(
            activity.sourceType,
            activity.rootFile.getAbsolutePath(),
            System.currentTimeMillis(),
            activity.openFile.length(),
            "");
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  private void goToPage(int page) {
    if (activity.galleryPager != null) {
      activity.galleryPager.setCurrentItem(page, false);
    }
    ComicViewerActions.hidePageSeekBar(activity);
  }

  public boolean isLoading() {
    return loading;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    activity.progressLayout.setVisibility(View.VISIBLE);
    loading = true;
  }

  /**
   * Clears loading first, so isLoading reports false at once even before the task stops.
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
    activity.loadComic();

    saveHistory();
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);

    if (activity.isFinishing()) {
      return;
    }

    // The progress view is hidden before the cancel check, so a cancelled load still clears it.
    activity.progressLayout.setVisibility(View.GONE);
    if (isCancelled()) {
      return;
    }

    activity.pageAdapter = new ComicPagerAdapter(activity, activity.getSupportFragmentManager());
    activity.galleryPager.setAdapter(activity.pageAdapter);
    activity.galleryPager.setOffscreenPageLimit(2);
    loading = false;

    if (activity.pageSource.getCount() > 0) {

      activity.galleryPager.setVisibility(View.VISIBLE);
      activity.goToPage(0);

      int pos = 0;
      // Image files start at the opened file's index in the page source; other source types start
      // at entry 0.
      if (activity.sourceType != 1) {
        activity.currentPath = activity.pageSource.getEntryName(pos);
      } else {// image file
        activity.currentPath = activity.openFile.getAbsolutePath();
        pos = activity.pageSource.indexOfName(activity.currentPath);
      }
      // When enabled, the last opened entry overrides the start page, but only if the page source
      // still contains it (nPos >= 0).
      if (activity.moveToLastPos && StringUtils.isNotEmpty(activity.lastOpenLoc)) {
        int nPos = activity.pageSource.indexOfName(activity.lastOpenLoc);
        if (nPos >= 0) {
          activity.currentPath = activity.lastOpenLoc;
          pos = nPos;
          Toasts.showResToastDuration(
              activity, R.string.move_lastpos_automatically_when_open, Toast.LENGTH_SHORT);
        }
      }
      // zoomLevel holds the target page. After 1500 ms the image view is refreshed only if the
      // pager still shows that page.
      activity.pageAdapter.zoomLevel = pos;
      activity.galleryPager.setCurrentItem(pos);
      activity.galleryPager
          .postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  if (activity.isFinishing()) {
                    return;
                  }
                  try {
                    if (activity.pageAdapter != null
                        && activity.pageAdapter.zoomLevel == activity.galleryPager.getCurrentItem()) {
                      activity.updateCurrentImageView(activity.pageAdapter.zoomLevel);
                    }
                  } catch (Exception e) {
                    AppLog.logThrowable(e);
                  }
                }
              },
              1500);

      setupPager();

      if (activity.autoMoveEnabled) {
        activity.startAutoMove();
      }
    } else {
      // With no pages, the pager is hidden and a message shown; page controls are updated in both
      // cases.
      activity.galleryPager.setVisibility(View.INVISIBLE);
      activity.showToast(activity.getString(R.string.msg_imgfile_not_exist));
    }
    ComicViewerActions.updatePageControls(activity);
  }
}
