/*
 * Shows the results of a full-text search over local files that FullSearchService runs. A search
 * starts in one of three ways: from intent extras in onCreate, from the floating button's search
 * dialog, or by resuming from the service notification. Each path sets searchParams;
 * changeToSearchMode then compiles the highlight pattern and opens the progress dialog, and
 * startSearchService passes the same fields to the service as extras. Progress arrives as EventBus
 * events on the main thread, and on End the list is refilled from the service's static
 * textSearchResults. A long press offers file details, loaded by FileInfoLoader, which calls back
 * dismissReadingDialog.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import search.SearchHit;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediafiles.fullsearch.control.TextSearchListView;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.ContentSearcher;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.SearchCommand;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.ExtraKey;
import org.test.flashtest.util.EventBusHelper;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.NotificationPermission;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.text.LongText.ActText;

public class TextSearchOnLocalFileActivity2 extends MyAppCompatActivity implements TextSearchListView.TextSearchCallback, View.OnClickListener {

    private static final String LOG_TAG = "TextSearchOnLocalFileActivity2";

    private TextSearchListView listView;
    private ArrayList<SearchHit> results;

    private FloatingActionButton searchFab;
    private ImageView emptyView;

    private TextSearchListView.TextResultAdapter adapter;
    /**
     * These highlight settings are handed to the list adapter together with the compiled pattern
     * in changeToSearchMode.
     */
    public int highlightSize = 16;
    public int highlightColor = Color.YELLOW;
    public int textColor = Color.BLACK;

    /**
     * True while this screen considers a search running, so stopSearchService sends the stop
     * request only once. It is also set when the activity is entered from the service
     * notification.
     */
    private boolean serviceStarted = false;
    private boolean lightMode = true;
    private ProgressDialog searchProgressDialog;
    /**
     * Non-null only while a file-details load is in progress. showFileDetails uses null as its
     * guard against starting a second loader.
     */
    private ProgressDialog readingDialog = null;

    private Pattern pattern;
    /**
     * Null means no search has been set up; onMessageEvent drops search events until it is set.
     */
    private FullSearchService.SearchWork searchParams = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 테마 설정
        Intent intent = getIntent();
        // The theme has to be applied before super.onCreate and before setContentView, or the
        // inflated views keep the default theme.
        if (intent != null) {
            lightMode = intent.getBooleanExtra("is_lightmode", true);
            if (!lightMode) {
                setTheme(R.style.MainActivity_ActionBar_DarkTheme);
            }
        }

        super.onCreate(savedInstanceState);
        // Registration happens before the storage check, so an early finish still pairs with the
        // unregister in onDestroy.
        EventBusHelper.register(this);

        boolean fromServer = false;
        if (intent != null) {
            String searchWord = intent.getStringExtra(ExtraKey.SEARCH_WORD.getKey());
            // Parameters are built from the extras only when a non-empty search word is present.
            // The defaults are: subfolders, all storage and ignore case on; regular expressions
            // and all extensions off.
            if (StringUtils.isNotEmpty(searchWord)) {
                String targetFolder = intent.getStringExtra(ExtraKey.TARGET_FOLDER.getKey());
                boolean includeSubFolder = intent.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.getKey(), true);
                boolean allStorageSearch = intent.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.getKey(), true);
                boolean regExpSearch = intent.getBooleanExtra(ExtraKey.USE_REGULAR_EXP.getKey(), false);
                boolean ignoreCase = intent.getBooleanExtra(ExtraKey.IGNORE_CASE.getKey(), true);
                boolean allFileExt = intent.getBooleanExtra(ExtraKey.ALL_FILE_EXT.getKey(), false);
                ArrayList<String> fileExts = intent.getStringArrayListExtra(ExtraKey.FILE_EXTS.getKey());
                String charset = intent.getStringExtra(ExtraKey.CHARSET_TEXTOPEN.getKey());
                searchParams = FullSearchService.SearchWork.createTextSearch(SearchCommand.TEXT_SEARCH, searchWord, targetFolder, includeSubFolder, allStorageSearch, regExpSearch, ignoreCase, allFileExt, fileExts, charset);
            }
            fromServer = intent.getBooleanExtra("exec_from_srv", false);
        }

        if (!FileTypeDetector.canReadExternalStorage()) {
            finish();
            return;
        }

        setContentView(R.layout.text_search_on_localfile_activity);
        setTitle(R.string.string_search);

        listView = (TextSearchListView) findViewById(R.id.DicView01);
        searchFab = (FloatingActionButton) findViewById(R.id.searchFab);
        searchFab.setOnClickListener(this);
        emptyView = (ImageView) findViewById(R.id.emptyView);
        ViewUtil.setListSelector(listView, this);

        results = new ArrayList<SearchHit>();
        adapter = new TextSearchListView.TextResultAdapter(this, R.layout.string_search_list_row, R.id.DicView01, results);
        listView.setAdapter(adapter);
        listView.setCallback(this);

        // Explicit parameters start a search right away. A notification launch resumes the running
        // one. Otherwise the search dialog opens after a short delay.
        if (searchParams != null) {
            if (changeToSearchMode()) {
                startSearchService(searchParams);
            }
        } else {
            if (fromServer) {
                FullSearchService.cancelSearchNotification(this);
                handleServerIntent(intent);
            } else {
                performFabClickDelayed();
            }
        }
    }


    /*
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    /*
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A launch from the service notification adopts the running search. A "re_search"
            // request clears the list and reopens the search dialog through a button click.
            boolean fromServer = intent.getBooleanExtra("exec_from_srv", false);
            if (fromServer) {
                FullSearchService.cancelSearchNotification(this);
                handleServerIntent(intent);
            } else {
                boolean research = intent.getBooleanExtra("re_search", false);
                if (research) {
                    results.clear();
                    adapter.notifyDataSetChanged();
                    searchFab.performClick();
                }
            }
        }
    }

    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, because the empty state depends on the service's static
        // result list, which can change while this screen is in the background.
        updateEmptyView();
    }

    /**
     * Prefixes each regex metacharacter with a backslash so the query matches literally. For
     * example, "a.b(c)" becomes "a\.b\(c\)".
     */
    private String escapeRegex(String src) {
        StringBuilder result = new StringBuilder();
        int len = src.length();
        for (int i = 0; i < len; i++) {
            char ch = src.charAt(i);
            // escape regex metacharacters
            if (".^$[]{}*+?|()\\".indexOf(ch) >= 0) {
                result.append('\\');
            }
            result.append(ch);
        }
        return result.toString();
    }


    /**
     * Called from FileInfoLoader's UI-thread runnable. Resetting the field to null lets the next
     * showFileDetails call start a new load.
     */
    final void dismissReadingDialog() {
        if (readingDialog != null) {
            readingDialog.dismiss();
            readingDialog = null;
        }
    }

    private void showFileDetails(SearchHit hit) {
        // While a previous load is still running, further requests are ignored rather than queued.
        if (readingDialog == null) {
            readingDialog = ProgressDialogs.createProgressDialog(this);
            readingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            readingDialog.setMessage(getString(R.string.reading_a_file));
            readingDialog.setCancelable(false);
            readingDialog.show();
            // The file is read on the app's task executor; the loader posts the result back to the
            // UI thread itself.
            ImageViewerApp.getTaskExecutor().execute(new FileInfoLoader(this, hit));
        }
    }

    private void showItemMenu(final SearchHit hit) {
        File file = hit.file;
        // Files deleted since the search get no menu.
        if (!file.exists()) return;

        final CharSequence[] items = {getString(R.string.popup_menitem_detail)};

        android.app.AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(file.getName()).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // The menu has a single entry, so only position 0 is handled.
                switch (position) {
                    case 0:
                        showFileDetails(hit);
                        break;
                }
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onItemClick(int position) {
        try {
            SearchHit hit = (SearchHit) listView.getAdapter().getItem(position);
            if (hit != null) {
                Toasts.showToastDuration(this, hit.file.getAbsolutePath(), Toast.LENGTH_SHORT);

                Intent i = new Intent(this, ActText.class);
                // The text viewer gets the file and the hit's line number, and focuses after that
                // line. The encoding is passed only when the search recorded one.
                i.setData(FileUris.getShareUri(hit.file, i));
                i.putExtra("codefile", false);
                i.putExtra("orgfile", hit.file.getAbsolutePath());
                i.putExtra("lno", hit.lineNumber);
                i.putExtra("focus_after_lno", true);
                if (StringUtils.isNotEmpty(hit.encoding)) {
                    i.putExtra("encoding", hit.encoding);
                }
                startActivity(i);
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        try {
            SearchHit hit = (SearchHit) listView.getAdapter().getItem(position);
            if (hit != null) {
                showItemMenu(hit);
            }
            // The long click counts as consumed even when the adapter returns null; false is
            // returned only when an exception was caught.
            return true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
            return false;
        }
    }

    /*
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Any running search is stopped before leaving. If the default back handling throws, the
        // activity finishes directly.
        stopSearchService();
        try {
            super.onBackPressed();
        } catch (Exception e) {
            AppLog.logThrowable(e);
            finish();
        }
    }

    /**
     * FAB 딜레이 후 클릭
     */
    private void performFabClickDelayed() {
        // Both branches click the button after about 300 ms. On Lollipop and later the button
        // first gets a shared-element transition name and the click is posted with a delay. Older
        // versions spin the button 360 degrees and click when the animation ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchFab.setTransitionName(getString(R.string.shared_activity_image_trans));
            searchFab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchFab.performClick();
                }
            }, 300);
        } else {
            searchFab.animate().setDuration(300).setInterpolator(new AccelerateInterpolator())
                    .rotationBy(360)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            searchFab.performClick();
                        }
                    })
                    .start();
        }
    }

    /**
     * Only one progress dialog exists at a time. It reads searchParams.query, so searchParams
     * must be set before this is called.
     */
    private void showSearchProgressDialog() {
        if (searchProgressDialog == null) {
            searchProgressDialog = ProgressDialogs.createProgressDialog(this);
            searchProgressDialog.setTitle(R.string.searching);
            searchProgressDialog.setMessage(searchParams.query);
            searchProgressDialog.setIndeterminate(true);
            searchProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            searchProgressDialog.setCancelable(true);
            searchProgressDialog.setCanceledOnTouchOutside(false);
            // The field is cleared first so a later search can create a fresh dialog. Cancelling
            // the dialog also stops the service.
            searchProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    searchProgressDialog = null;
                    stopSearchService();
                }
            });
            searchProgressDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (searchFab == v) {
            // When the notification-permission helper returns true, the search dialog is not
            // opened on this click.
            if (NotificationPermission.requestNotificationPermission(this)) {
                return;
            }

            TextSearchDialogFragment f = TextSearchDialogFragment.showSearchDialog(this);
            f.setListener(new TextSearchDialogFragment.SearchListener() {
                @Override
                public void onSearch(String word, String targetFolder
                        , boolean includeSubFolder
                        , boolean allStorageSearch
                        , boolean regExpSearch
                        , boolean allFileExt
                        , ArrayList fileExts
                        , String charset) {
                    // The word is trimmed first. An empty word, or cancelling the dialog while the
                    // list is empty, finishes the activity, so closing the first dialog leaves the
                    // screen.
                    word = word.trim();
                    if (StringUtils.isNotEmpty(word)) {
                        // The dialog offers no case option, so ignore-case is always passed as
                        // true on this path.
                        searchParams = FullSearchService.SearchWork.createTextSearch(SearchCommand.TEXT_SEARCH
                                , word, targetFolder, allStorageSearch
                                , includeSubFolder, regExpSearch, true
                                , allFileExt, fileExts, charset);

                        if (changeToSearchMode()) {
                            startSearchService(searchParams);
                        }
                    } else {
                        if (results.size() == 0) {
                            finish();
                        }
                    }
                }

                @Override
                public void onCancel() {
                    if (results.size() == 0) {
                        finish();
                    }
                }
            });
        }
    }

    private void startSearchService(FullSearchService.SearchWork searchParams) {
        // Old hits are cleared before the new search starts so stale rows are not shown.
        results.clear();
        adapter.notifyDataSetChanged();

        Intent intent = new Intent(this, FullSearchService.class);
        intent.setAction(SearchCommand.TEXT_SEARCH.getCommandName());
        intent.putExtra(ExtraKey.SEARCH_WORD.getKey(), searchParams.query);
        intent.putExtra(ExtraKey.TARGET_FOLDER.getKey(), searchParams.targetFolder);
        intent.putExtra(ExtraKey.ALL_STORAGE_SEARCH.getKey(), searchParams.allStorage);
        intent.putExtra(ExtraKey.INCLUDE_SUBFOLDER.getKey(), searchParams.includeSubfolder);
        intent.putExtra(ExtraKey.USE_REGULAR_EXP.getKey(), searchParams.useRegularExp);
        intent.putExtra(ExtraKey.IGNORE_CASE.getKey(), searchParams.ignoreCase);
        intent.putExtra(ExtraKey.ALL_FILE_EXT.getKey(), searchParams.allFileExt);
        intent.putStringArrayListExtra(ExtraKey.FILE_EXTS.getKey(), searchParams.fileExts);
        intent.putExtra(ExtraKey.CHARSET_TEXTOPEN.getKey(), searchParams.charset);
        try {
            // From Android O the service is started as a foreground service. An
            // IllegalStateException from starting it is logged and shown as a toast, and
            // serviceStarted is still set afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (IllegalStateException e) {
            AppLog.logThrowable(e);
            Toasts.showErrorToast(TextSearchOnLocalFileActivity2.this, e);
        }
        serviceStarted = true;
    }

    private void stopSearchService() {
        // Clearing the flag first means repeated calls, for example a cancel followed by back,
        // send only one stop request.
        if (serviceStarted) {
            serviceStarted = false;
            FullSearchService.requestStop(this);
        }
    }

    private void updateEmptyView() {
        // This reads the service's static list rather than the local results copy, which is filled
        // only when a search ends.
        if (FullSearchService.textSearchResults.size() > 0) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusHelper.Event event) {
        if (event == null) return;
        switch (event.type) {
            case TextSearch: {
                // Events that arrive before any search is set up, or that are marked cancelled,
                // are dropped.
                if (searchParams == null) return;
                if (event.isCanceled()) return;
                Object obj = event.data;

                if (obj != null && obj instanceof ContentSearcher.SearchProgress) {
                    ContentSearcher.SearchProgress progress = (ContentSearcher.SearchProgress) obj;
                    switch (progress.status) {
                        case Start:
                        case Update:
                        case OverFound:
                            updateEmptyView();
                            break;
                        // On End the progress dialog is dismissed, and the local list is replaced
                        // by a copy of the service results and scrolled to the top.
                        case End:
                            updateEmptyView();
                            if (searchProgressDialog != null && searchProgressDialog.isShowing()) {
                                searchProgressDialog.dismiss();
                                searchProgressDialog = null;
                            }

                            try {
                                results.clear();
                                results.addAll(FullSearchService.textSearchResults);
                                adapter.notifyDataSetChanged();
                                listView.setSelection(0);
                                // When the service reports overflow, a snackbar shows the limit
                                // message with 1000 formatted into it.
                                if (progress.overflow) {
                                    Snackbar.make(findViewById(android.R.id.content), String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000), Snackbar.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            }
                            break;
                        default:
                            break;
                    }

                    // For in-progress statuses the open dialog's message shows the query, the
                    // number of matches and the number of files so far.
                    if (progress.status == ContentSearcher.SearchStatus.Start || progress.status == ContentSearcher.SearchStatus.Update || progress.status == ContentSearcher.SearchStatus.OverFound) {
                        if (searchProgressDialog != null && searchProgressDialog.isShowing()) {
                            searchProgressDialog.setMessage(getString(R.string.search_progress, searchParams.query, progress.matchCount, progress.fileCount));
                        }
                    }

                }
            }
            break;
            default:
                break;
        }
    }

    private boolean changeToSearchMode() {
        AppLog.logDebug(LOG_TAG, "__changeToSearchMode");
        // Nothing happens without a non-empty query. Callers then do not start the service.
        if (searchParams != null && StringUtils.isNotEmpty(searchParams.query)) {
            emptyView.setVisibility(View.GONE);
            String sw = "\"" + searchParams.query + "\"";
            setTitle(sw + " - " + getString(R.string.string_search));

            String str = searchParams.query;
            // In literal mode the query is escaped so user text such as "1+1" matches as typed. In
            // regular-expression mode it is compiled unchanged.
            if (!searchParams.useRegularExp) {
                str = escapeRegex(str);
            }

            if (searchParams.ignoreCase) {
                try {
                    pattern = Pattern.compile(str, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                } catch (java.util.regex.PatternSyntaxException e) {
                    // java.util.regex.PatternSyntaxException: ^|*|+ at index 0 near 'a'
                    AppLog.logThrowable(e);
                    // When compiling fails, the text is retried with *, + and ? wrapped in
                    // character classes. If that also fails with a message, the error is shown as
                    // a toast, the activity finishes and the method returns false. An exception
                    // without a message continues with the pattern field unchanged.
                    str = escapeWildcards(str);
                    try {
                        pattern = Pattern.compile(str, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                    } catch (java.util.regex.PatternSyntaxException e2) {
                        AppLog.logThrowable(e2);
                        String msg = e2.getMessage();
                        if (msg != null) {
                            Toasts.showToastDuration(this, e2.getMessage(), Toast.LENGTH_SHORT);
                            finish();
                            return false;
                        }
                    }
                }
            } else {
                try {
                    pattern = Pattern.compile(str);
                } catch (java.util.regex.PatternSyntaxException e) {
                    // java.util.regex.PatternSyntaxException: ^|*|+ at index 0 near 'a'
                    AppLog.logThrowable(e);
                    str = escapeWildcards(str);
                    try {
                        pattern = Pattern.compile(str);
                    } catch (java.util.regex.PatternSyntaxException e2) {
                        AppLog.logThrowable(e2);
                        String msg = e2.getMessage();
                        if (msg != null) {
                            Toasts.showToastDuration(this, e2.getMessage(), Toast.LENGTH_SHORT);
                            finish();
                            return false;
                        }
                    }
                }
            }

            // The adapter uses the compiled pattern to highlight matches in each result row.
            adapter.setSearchParams(pattern, textColor, highlightColor, highlightSize);
            showSearchProgressDialog();
            return true;
        }

        return false;
    }

    private void handleServerIntent(Intent intent) {
        AppLog.logDebug(LOG_TAG, "__enteredFromServer");
        // The service is assumed to be running, so back or cancel will send it a stop request.
        serviceStarted = true;
        FullSearchService.SearchWork runningWork = FullSearchService.getRunningWork();
        // Only a running text search is adopted. Any other command, or no running work, gets a
        // stop request instead.
        if (runningWork != null && runningWork.command != null) {
            if (runningWork.command == SearchCommand.TEXT_SEARCH) {
                searchParams = runningWork;
                // The return value is not checked here; if compiling fails, changeToSearchMode has
                // already finished the activity.
                changeToSearchMode();
            } else {
                AppLog.logDebug(LOG_TAG, "call FullSearchService.stopMyService");
                FullSearchService.requestStop(this);
            }
        } else {
            AppLog.logDebug(LOG_TAG, "call FullSearchService.stopMyService");
            FullSearchService.requestStop(this);
        }

        // The list is filled from whatever the service has collected so far. Without adopted
        // parameters there is nothing to show, so the activity closes.
        if (searchParams != null) {
            updateEmptyView();
            results.clear();
            results.addAll(FullSearchService.textSearchResults);
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
        } else {
            finish();
        }
    }

    /**
     * Wraps each *, + and ? in brackets so they match literally. For example, "*a+" becomes
     * "[*]a[+]".
     */
    private String escapeWildcards(String src) {
        StringBuilder result = new StringBuilder();
        int len = src.length();
        for (int i = 0; i < len; i++) {
            char ch = src.charAt(i);
            // we must escape wildcard characters
            if ("*+?".indexOf(ch) >= 0) {
                result.append('[').append(ch).append(']');
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }


}
