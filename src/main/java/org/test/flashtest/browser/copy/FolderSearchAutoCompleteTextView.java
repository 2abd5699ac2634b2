/*
 * Turns typed text into a debounced background file search and shows the hits in its drop-down.
 * Each edit is pushed into an RxJava subject. After 300 ms of quiet, a query that differs from the
 * previous one shows the loading indicator and starts a search on the io scheduler. A newer query
 * both switches away from the older search and sets its shared cancel flag. A search uses the
 * media store index when it has a data column and otherwise scans the folders given to
 * setSearchFolders; it caps at maxResults, sorts by path, and hands the list to the
 * FolderSearchAutoCompleteAdapter on the main thread.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.bitmapcache.ImageInfo;
import app.filesearch.DbErrors;
import app.filesearch.FileSearcher;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.browser.search.newsearch.MediaStoreSearch;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.subjects.PublishSubject;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class FolderSearchAutoCompleteTextView extends AppCompatAutoCompleteTextView {
  /**
   * Root folders for the name-scan fallback, filled only by setSearchFolders, which copies the
   * caller's list into this one.
   */
  private ArrayList searchFolders = new ArrayList();
  /**
   * Set by setDividerHide; when true, styleDivider runs after the drop-down is shown with items or
   * with new results.
   */
  private boolean hideDivider = false;
  /**
   * Optional: every use checks for null, so the view works without a progress bar.
   */
  private ProgressBar loadingIndicator;

  /**
   * Receives every text change; subscribeQuery builds the whole search pipeline on it.
   */
  private PublishSubject queryPublisher = PublishSubject.create();
  /**
   * Cancel token of the newest search, replaced by runSearch at each start and passed to
   * FileSearcher; set to true when a newer query arrives or cancelSearch runs.
   */
  private AtomicBoolean cancelFlag;
  private Disposable searchSubscription;
  /**
   * Result cap: searchWithIndex stops at 20 entries, FileSearcher gets it as its limit, and a
   * result count of 20 or more triggers the limited-results toast.
   */
  private final int maxResults = 20;

  /**
   * Last query let through by the filter, so a debounced text equal to it, such as the same letter
   * retyped after deleting it, starts no new search.
   */
  private String lastQuery = "";
  /**
   * Keeps applyPopupBackground to one run per instance even if the view is attached again.
   */
  private boolean popupStyled = false;

  public FolderSearchAutoCompleteTextView( Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    setupListeners();
  }

  /**
   * Reads AutoCompleteTextView's private mPopup field by reflection and sets the app's popup
   * background on it. Any failure is only logged, and the default background stays; accessibility
   * is reset in finally.
   */
  private void applyPopupBackground() {
    Field pwField = null;
    try {
      pwField = AutoCompleteTextView.class.getDeclaredField("mPopup");
      pwField.setAccessible(true);
      ListPopupWindow popupWindow = (ListPopupWindow)pwField.get(FolderSearchAutoCompleteTextView.this);
      if (popupWindow != null) {
        Drawable drawable = ViewUtil.getPopupBackground(getContext());
        popupWindow.setBackgroundDrawable(drawable);
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    } finally {
      if (pwField != null)
        pwField.setAccessible(false);
    }
  }

  /**
   * Replaces the popup list's divider only when it currently has a height. It uses the dark holo
   * divider drawable, or, if that lookup returns null, a transparent zero-height divider. Both
   * callers run it right after showDropDown; exceptions are logged.
   */
  @SuppressWarnings("deprecation")
  private void styleDivider() {
    Field pwField = null;
    try {
      pwField = AutoCompleteTextView.class.getDeclaredField("mPopup");
      pwField.setAccessible(true);
      ListPopupWindow popupWindow = (ListPopupWindow)pwField.get(FolderSearchAutoCompleteTextView.this);
      if (popupWindow.getListView().getDividerHeight() > 0) {
        Drawable dividerDrawable = getResources().getDrawable(R.drawable.abs__list_divider_holo_dark);
        if (dividerDrawable != null) {
          popupWindow.getListView().setDivider(dividerDrawable);
        } else {
          ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
          popupWindow.getListView().setDivider(colorDrawable);
          popupWindow.getListView().setDividerHeight(0);
        }
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    } finally {
      if (pwField != null)
        pwField.setAccessible(false);
    }
  }

  /**
   * Left empty so that choosing a suggestion does not overwrite the typed text, since the
   * framework calls replaceText when an item is picked.
   */
  @Override
  protected void replaceText(CharSequence text) {
  }

  private void setupListeners() {
    setOnFocusChangeListener(new OnFocusChangeListener() {

      // Reopens the existing result list on regaining focus without starting a new search.
      public void onFocusChange(View v, boolean hasFocus) {
        try {
          if (hasFocus) {
            if (getAdapter() != null && getAdapter().getCount() > 0) {
              showDropDown();
            }
          }
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
      }
    });
    setOnTouchListener(new OnTouchListener() {

      // Any touch reopens the list if results exist; returning false lets normal touch handling,
      // such as cursor placement, still happen.
      public boolean onTouch(View v, MotionEvent event) {
        try {
          if (getAdapter() != null && ((FolderSearchAutoCompleteAdapter)getAdapter()).getCount() > 0) {
            showDropDown();
          }
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
        return false;
      }
    });
    addTextChangedListener(new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      // Every edit is published, including edits made by code; debounce and the filter in
      // subscribeQuery decide whether it becomes a search.
      public void afterTextChanged(Editable s) {
        String query = s.toString();
        queryPublisher.onNext(query);
      }
    });

    subscribeQuery();
  }

  /**
   * Runs on the main thread with a finished search. For text of two or more characters it shows
   * one of two toasts. Shorter text gets no toast, and the adapter receives an empty search text.
   * The adapter is then updated, the drop-down shown and, if requested, its divider restyled.
   */
  private void showSearchResults(ArrayList result) {
    if (loadingIndicator != null) {
      loadingIndicator.setVisibility(View.GONE);
    }

    // Uses the field's current text, which can differ from the query that produced result if
    // typing continued during the search.
    String text = getText().toString();
    String searchedText = "";
    if (text.length() >= 2) {
      searchedText = text;
      // A size of 20 or more, for example a scan cut off at the cap, shows the limited message
      // formatted with 20; fewer shows the finished toast.
      if (result.size() >= maxResults) {
        String msg = String.format(getContext().getString(R.string.msg_search_result_is_limited_to_maxcount), maxResults);
        Toasts.showToastDuration(getContext(), msg, Toast.LENGTH_SHORT);
      } else {
        Toasts.showResToastDuration(getContext(), R.string.finished, Toast.LENGTH_SHORT);
      }
    }

    super.performCompletion();
    if (getAdapter() != null && getAdapter() instanceof FolderSearchAutoCompleteAdapter) {
      FolderSearchAutoCompleteAdapter adapter = (FolderSearchAutoCompleteAdapter)getAdapter();
      adapter.updateResults(searchedText, result);
      try {
        showDropDown();
        if (hideDivider) {
          styleDivider();
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }
    }
  }

  /**
   * Also records the query as the new last value, so it must run exactly once per debounced query,
   * as the filter does.
   */
  private boolean isQueryChanged(String query) {
    if (query.equals(lastQuery)) {
      return false;
    }
    lastQuery = query;
    return true;
  }

  /**
   * Matches the two-character threshold of createSearchFlow, so the indicator appears only for
   * queries that really search.
   */
  private void showLoading(String query) {
    if (query.length() >= 2) {
      if (loadingIndicator != null) {
        loadingIndicator.setVisibility(View.VISIBLE);
      }
    }
  }

  private ArrayList doSearch(final String query) {
    return runSearch(query);
  }

  /**
   * Sets the previous search's cancel flag first so that a running scan can stop; switchMapSingle
   * then drops that search's result. Queries of two or more characters search on the io scheduler.
   * Shorter ones give an empty list at once, which still passes through showSearchResults.
   */
  private SingleSource createSearchFlow(final String query) {
    if (cancelFlag != null) {
      cancelFlag.set(true);
    }
    if (query.length() >= 2) {
      return Single.fromCallable(() -> doSearch(query)).subscribeOn(Schedulers.io());
    } else {
      return Single.just(new ArrayList<Object>());
    }
  }

  /**
   * A failure while showing results is printed and the indicator hidden, so it never reaches the
   * subscriber's error path.
   */
  private void onResults(ArrayList results) {
    try {
      showSearchResults(results);
    } catch (Throwable th) {
      th.printStackTrace();
      if (loadingIndicator != null) {
        loadingIndicator.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Only hides the indicator; no message is shown.
   */
  private void onSearchError(Throwable th) {
    if (loadingIndicator != null) {
      loadingIndicator.setVisibility(View.GONE);
    }
  }

  private void subscribeQuery() {
    // Order matters. debounce waits for 300 ms without edits, so typing abc quickly searches only
    // abc. The filter drops repeats, and the first observeOn lets showLoading touch views.
    // switchMapSingle keeps only the newest query's search, and the second observeOn brings io
    // results back to the main thread.
    searchSubscription = queryPublisher
        .debounce(300L, TimeUnit.MILLISECONDS)
        .filter(query -> isQueryChanged((String) query))
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext(query -> showLoading((String) query))
        .switchMapSingle(query -> createSearchFlow((String) query))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(results -> onResults((ArrayList) results), error -> onSearchError((Throwable) error));
  }

  /**
   * Runs on an io thread. It installs a fresh cancel flag before searching, so the flag a later
   * query sets is the one this scan checks. Both paths get the lowercased query. Any exception is
   * logged and the results collected so far are returned.
   */
  private ArrayList runSearch(String query) {
    cancelFlag = new AtomicBoolean(false);
    ArrayList results = new ArrayList();
    try {
      /*
       * First try the media store search; fall back to scanning the
       * search folders.
       */
      if (MediaStoreSearch.hasDataColumn(getContext())) {
        try {
          searchWithIndex(query.toLowerCase(), results);
        } catch (Exception e) {
          AppLog.logThrowable(e);
          // Only an invalid data-column error falls back to the name scan; other index errors are
          // just logged.
          if (DbErrors.isInvalidColumnDataError(e)) {
            searchByName(query.toLowerCase(), results);
          }
        }
      } else {
        searchByName(query.toLowerCase(), results);
      }

      // sort by path
      Collections.sort(results, new Comparator() {

        public int compare(Object object1, Object object2) {
          return compareByPath((File)object1, (File)object2);
        }

        // Plain case-sensitive String order of absolute paths, so /sdcard/B sorts before /sdcard/a
        // because B (66) is below a (97).
        private int compareByPath(File f1, File f2) {
          String path1 = f1.getAbsolutePath();
          String path2 = f2.getAbsolutePath();
          return path1.compareTo(path2);
        }
      });
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
    return results;
  }

  /**
   * Copies at most maxResults files from the media store hits in the name-ascending order they
   * come in; a count of zero or less adds nothing.
   */
  private void searchWithIndex(String query, ArrayList result) {
    ArrayList<ImageInfo> infolist = new ArrayList<ImageInfo>();
    MediaStoreSearch searchEngine = new MediaStoreSearch();
    long count = searchEngine.searchEmptyFiles(getContext(), infolist, query, MediaStoreSearch.SortOrder.NAME_ASC, MediaStoreSearch.SearchMode.CONTAINS);
    if (count > 0) {
      for (int i = 0; i < infolist.size(); i++) {
        if (i >= maxResults) {
          break;
        }
        ImageInfo info = infolist.get(i);
        result.add(info.file);
      }
    }
  }

  /**
   * Scans searchFolders, passing maxResults as the limit and the current cancel flag so that a
   * newer query can stop the scan.
   */
  private void searchByName(String query, ArrayList results) {
    FileSearcher fileSearcher = new FileSearcher();
    fileSearcher.searchFiles(query, searchFolders, results, maxResults, true, true, cancelFlag);
  }

  /**
   * Stops any running scan through its flag and disposes the whole pipeline. The subscription is
   * built only in the constructor, so later text changes are no longer searched.
   */
  public void cancelSearch() {
    if (searchSubscription != null && !searchSubscription.isDisposed()) {
      if (cancelFlag != null) {
        cancelFlag.set(true);
      }
      searchSubscription.dispose();
    }
  }

  /**
   * Applies the popup background once, on the first attach.
   */
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (!popupStyled) {
      popupStyled = true;
      applyPopupBackground();
    }
  }

  /**
   * Errors from the framework detach are logged so that cancelSearch still runs and stops
   * background work.
   */
  @Override
  protected void onDetachedFromWindow() {
    try {
      super.onDetachedFromWindow();
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
    cancelSearch();
  }

  /**
   * Replaces the contents of the folder list used by later name scans; folders must not be null.
   */
  public void setSearchFolders(ArrayList<File> folders) {
    searchFolders.clear();
    searchFolders.addAll(folders);
  }

  /**
   * An IllegalArgumentException from the framework call is logged instead of thrown. When
   * setDividerHide is on and items exist, the divider is restyled after showing.
   */
  @Override
  public void showDropDown() {
    try {
      super.showDropDown();
      if (hideDivider && getAdapter() != null && getAdapter().getCount() > 0) {
        styleDivider();
      }
    } catch (IllegalArgumentException e) {
      AppLog.logThrowable(e);
    }
  }

  /**
   * One-way switch: nothing sets hideDivider back to false.
   */
  public void setDividerHide() {
    hideDivider = true;
  }

  /**
   * A null argument simply disables the indicator.
   */
  public void setLoadingIndicator(ProgressBar loading) {
    loadingIndicator = loading;
  }
}
