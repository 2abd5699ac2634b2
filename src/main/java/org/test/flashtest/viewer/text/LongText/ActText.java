package org.test.flashtest.viewer.text.LongText;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.BomReader;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.viewer.text.LongText.control.ActTextListView;
import org.test.flashtest.viewer.text.LongText.control.CustomHiddenMenuImageView;
import org.test.flashtest.viewer.text.LongText.control.CustomSeekbarImageView;
import org.test.flashtest.viewer.text.album.TextAlbumActivity;
import org.test.flashtest.viewer.text.bookmark.TvBookMarkDialog;
import org.test.flashtest.viewer.text.bookmark.TvHistoryOpenDialog;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.settings.AppPrefs;
import app.store.Bookmark;
import app.store.BookmarkDao;
import app.store.HistoryDao;
import app.store.HistoryEntry;
import callback.BiCallback;
import callback.ResultCallback;

/**
 * Text viewer. The text is read once, split into files of 1000 lines (SplitLoadTask) and shown
 * by a list whose rows read their line back through TextCache, so files of any length open.
 * Started with the data/"orgfile"/"encoding"/"codefile"/"lno" extras FileIntentUtils sets, or
 * empty, in which case the start dialog picks a file, the text album or a recent file.
 */
public class ActText extends MyAppCompatActivity implements SchemeChangeListener {

    public enum SourceKind { File, Album }

    static final int REQUEST_ALBUM = 1;

    public View contentView;
    public ImageView slideImageView;
    ActTextListView listView;
    TextListAdapter listAdapter;
    View progressPanel;
    SeekBar seekBar;
    private TextView pageInfoText;
    private View loadingView;
    private CustomHiddenMenuImageView menuIcon;
    private CustomSeekbarImageView seekbarIcon;

    Handler handler;
    Runnable hideRunnable;
    final Handler uiHandler = new Handler(Looper.getMainLooper());

    Intent startIntent;
    File splitDir;
    final AtomicBoolean loadComplete = new AtomicBoolean(false);
    long loadCompleteTime;
    int currentPage;

    private TextLoader loader;
    private String filePath;
    private int gotoLine;
    private boolean focusAfterGoto;
    private FontLoaderTask fontTask;
    private String browseDir;
    private String lastSearch = "";

    /**
     * One load of the current text: the reader SplitLoadTask splits and the lines split so far.
     */
    class TextLoader {
        final ActText activity = ActText.this;
        BufferedReader reader;
        volatile int lineCount;
        volatile boolean loaded;
        SplitLoadTask task;

        void start(InputStream in, String encoding) throws IOException {
            reader = new BufferedReader(new BomReader(in, encoding), 16384);
            task = new SplitLoadTask(this);
            task.start();
        }

        void cancel() {
            if (task != null) {
                task.cancel();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_text);
        contentView = findViewById(R.id.textContent);
        listView = (ActTextListView) findViewById(R.id.textList);
        slideImageView = (ImageView) findViewById(R.id.slideImage);
        progressPanel = findViewById(R.id.progressPanel);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        pageInfoText = (TextView) findViewById(R.id.pageInfo);
        loadingView = findViewById(R.id.loadingProgress);
        menuIcon = (CustomHiddenMenuImageView) findViewById(R.id.menuIcon);
        seekbarIcon = (CustomSeekbarImageView) findViewById(R.id.seekbarIcon);

        listAdapter = new TextListAdapter(this, this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setItemChecked(position, !listView.isItemChecked(position));
                currentPage = position + 1;
                updatePageInfo();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && currentPage != firstVisibleItem + 1) {
                    currentPage = firstVisibleItem + 1;
                    updatePageInfo();
                }
            }
        });
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });
        seekbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActTextHelper.toggleProgressBar(ActText.this);
            }
        });
        ActTextHelper.setupSeekBar(this);

        startIntent = getIntent();
        if (startIntent != null && (startIntent.getData() != null || startIntent.hasExtra("orgfile"))) {
            loadText();
        } else {
            showSourceDialog();
        }
    }

    /**
     * Copies the text viewer settings (ActTextPreference) into the list and its adapter.
     */
    void applySettings() {
        ViewerSettings settings = ViewerSettings.getInstance();
        boolean nightMode = settings.appTheme == 1;
        try {
            listAdapter.setTextSize(Integer.parseInt(settings.textSize));
        } catch (NumberFormatException e) {
            AppLog.logThrowable(e);
        }
        listAdapter.setFontFamily(settings.fontType);
        if (settings.textColor != -1) {
            listAdapter.setTextColor(settings.textColor);
        }
        listAdapter.setBackgroundColor(settings.textBackgroundColor);
        contentView.setBackgroundColor(settings.textBackgroundColor);
        listAdapter.setBackgroundHighlight(settings.useHighlighterColor);
        listAdapter.setHighlightColor(settings.highlightColor);
        listAdapter.setUnderline(settings.useUnderline);
        listAdapter.setUnderlineColor(settings.underlineColor);
        listAdapter.setShowLineNumbers(settings.showLineNumbers);
        listView.setFastScrollEnabled(settings.fastScrollbar);
        listView.setSwipeEnabled(settings.swipeMove);
        pageInfoText.setVisibility(settings.showScrollNumber ? View.VISIBLE : View.GONE);
        pageInfoText.setTextColor(settings.scrollNumberColor);
        menuIcon.setDarkColor(!ThemeUtils.isLightTheme(this));
        seekbarIcon.setDarkColor(!ThemeUtils.isLightTheme(this));
        if (getSupportActionBar() != null) {
            if (settings.useActionBar) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
        boolean codeFile = startIntent != null && startIntent.getBooleanExtra("codefile", false);
        listAdapter.setTagsEnabled(codeFile);
        listAdapter.applyColorScheme(nightMode, settings.syntaxHighlight);

        if (AppPrefs.getBooleanPrefOr(this, "use_external_font", false)) {
            String fontPath = AppPrefs.getStringPrefOr(this, "external_font_path", "");
            if (StringUtils.isNotEmpty(fontPath)) {
                if (fontTask != null) {
                    fontTask.stopTask();
                }
                fontTask = new FontLoaderTask(this, fontPath, new ResultCallback<Typeface>() {
                    @Override
                    public void run(Typeface typeface) {
                        if (typeface != null) {
                            listAdapter.setTypeface(typeface);
                            listView.invalidateViews();
                        }
                    }
                });
                fontTask.startTask();
            }
        } else {
            listAdapter.setTypeface(null);
        }
    }

    /**
     * Reads startIntent's text: the original file when the intent names it, else the data URI.
     */
    void loadText() {
        if (loader != null) {
            saveLastPosition();
            loader.cancel();
        }
        loadComplete.set(false);
        listAdapter.reset();
        currentPage = 0;
        boolean codeFile = startIntent.getBooleanExtra("codefile", false);
        listAdapter.setTagsEnabled(codeFile);
        listAdapter.applyColorScheme(ViewerSettings.getInstance().appTheme == 1, ViewerSettings.getInstance().syntaxHighlight);
        gotoLine = startIntent.getIntExtra("lno", 0);
        focusAfterGoto = startIntent.getBooleanExtra("focus_after_lno", true);
        filePath = startIntent.getStringExtra("orgfile");
        Uri data = startIntent.getData();
        if (TextUtils.isEmpty(filePath) && data != null && "file".equals(data.getScheme())) {
            filePath = data.getPath();
        }
        String encoding = startIntent.getStringExtra("encoding");
        try {
            InputStream in;
            if (!codeFile && !TextUtils.isEmpty(filePath) && new File(filePath).canRead()) {
                if (TextUtils.isEmpty(encoding)) {
                    encoding = new CharsetDetector().detectCharsetFromFile(filePath);
                }
                in = new FileInputStream(filePath);
            } else if (data != null) {
                if (TextUtils.isEmpty(encoding)) {
                    encoding = new CharsetDetector().detectCharsetFromUri(data);
                }
                in = getContentResolver().openInputStream(data);
            } else {
                showMessage(getString(R.string.msg_file_not_exist), false);
                return;
            }
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                setTitle(file.getName());
                browseDir = file.getParent();
                addHistory(file);
            }
            splitDir = TextCache.forContext(this).reset();
            loadingView.setVisibility(View.VISIBLE);
            loader = new TextLoader();
            loader.start(in, encoding);
        } catch (Exception e) {
            AppLog.logThrowable(e);
            loadingView.setVisibility(View.GONE);
            showMessage(getString(R.string.error_textviewer), false);
        }
    }

    /**
     * Opens another file in this viewer, as the start dialog, the album and the history do.
     */
    void openFilePath(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            showMessage(getString(R.string.msg_file_not_exist), false);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("orgfile", path);
        intent.putExtra("codefile", false);
        startIntent = intent;
        loadText();
    }

    private void addHistory(final File file) {
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HistoryDao dao = new HistoryDao(ImageViewerApp.imageLoader);
                HistoryEntry entry = dao.findByPath(file.getAbsolutePath());
                if (entry == null) {
                    dao.insert(new HistoryEntry(0, file.getName(), file.getAbsolutePath(), System.currentTimeMillis(), ""));
                } else {
                    entry.date = System.currentTimeMillis();
                    dao.update(entry);
                }
            }
        });
    }

    /**
     * The last position of this file (row, offset from the top), saved as the file's bookmark
     * row with line -1 when "move to the last position" is on.
     */
    void getSavedPosition(int[] position) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        Bookmark last = new BookmarkDao(ImageViewerApp.imageLoader).findByPath(filePath);
        if (last != null) {
            try {
                position[0] = Integer.parseInt(last.etc);
                position[1] = last.distanceFromTop;
            } catch (NumberFormatException e) {
                AppLog.logThrowable(e);
            }
        }
    }

    private void saveLastPosition() {
        if (!ViewerSettings.getInstance().moveToLastPosition || loader == null || !loader.loaded || TextUtils.isEmpty(filePath)) {
            return;
        }
        final String path = filePath;
        final int row = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        final int top = first != null ? first.getTop() : 0;
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BookmarkDao dao = new BookmarkDao(ImageViewerApp.imageLoader);
                Bookmark last = dao.findByPath(path);
                if (last == null) {
                    dao.insert(new Bookmark(0, path, "", -1, top, String.valueOf(row)));
                } else {
                    last.update(path, "", -1, top, String.valueOf(row));
                    dao.update(last);
                }
            }
        });
    }

    void onLinesLoaded(int count) {
        listAdapter.setCount(count);
        updatePageInfo();
    }

    void onLoadFinished() {
        loadingView.setVisibility(View.GONE);
        if (gotoLine > 0) {
            if (focusAfterGoto) {
                new SelectItemTask(this).selectItem(new Integer[]{gotoLine});
            } else {
                listView.setSelection(gotoLine - 1);
            }
            gotoLine = 0;
        }
    }

    void updatePageInfo() {
        pageInfoText.setText(currentPage + " / " + listAdapter.getCount());
    }

    /**
     * Safe from the loading thread: the toast is shown on the UI thread.
     */
    void showMessage(final String message, final boolean longDuration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toasts.showToastDuration(ActText.this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            }
        });
    }

    TextListAdapter getAdapter() {
        return listAdapter;
    }

    @Override
    public void onSchemeChanged(TextContainer.TextBuffer buffer, int position) {
        try {
            TextCache.forContext(this).getLine(position, buffer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void showSourceDialog() {
        ActTextHelper.openSourceDialog(this, new ResultCallback<SourceKind>() {
            @Override
            public void run(SourceKind kind) {
                if (kind == SourceKind.File) {
                    if (TextUtils.isEmpty(browseDir)) {
                        browseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                    CmdBrowserDialog.createDialogWithDbText(ActText.this, getString(R.string.file_opens), browseDir, 20, "",
                            getString(R.string.open_btn), true, false, new ResultCallback<String[]>() {
                                @Override
                                public void run(String[] files) {
                                    if (files != null && files.length >= 1) {
                                        openFilePath(files[0]);
                                    }
                                }
                            });
                } else {
                    startActivityForResult(new Intent(ActText.this, TextAlbumActivity.class), REQUEST_ALBUM);
                }
            }
        }, new ResultCallback<String>() {
            @Override
            public void run(String path) {
                openFilePath(path);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null) {
            openFilePath(data.getStringExtra("selected_file_path"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.act_text_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_text_open) {
            showSourceDialog();
        } else if (id == R.id.menu_text_add_bookmark) {
            showAddBookmark();
        } else if (id == R.id.menu_text_bookmarks) {
            TvBookMarkDialog.showDialog(this, ThemeUtils.isLightTheme(this), getString(R.string.act_text_bookmarks),
                    filePath, new SelectItemTask(this));
        } else if (id == R.id.menu_text_history) {
            TvHistoryOpenDialog.showDialog(this, ThemeUtils.isLightTheme(this), getString(R.string.history_list),
                    new BiCallback<String, Boolean>() {
                        @Override
                        public void onResult(String path, Boolean clearAll) {
                            if (Boolean.TRUE.equals(clearAll)) {
                                ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        new HistoryDao(ImageViewerApp.imageLoader).clearAll();
                                    }
                                });
                            } else if (path != null) {
                                openFilePath(path);
                            }
                        }
                    });
        } else if (id == R.id.menu_text_goto_line) {
            showGotoLine();
        } else if (id == R.id.menu_text_find) {
            showFind();
        } else if (id == R.id.menu_text_settings) {
            startActivity(new Intent(this, ActTextPreference.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private int currentLineIndex() {
        int checked = listView.getLastItemCheckedPosition();
        return checked >= 0 ? checked : listView.getFirstVisiblePosition();
    }

    private String lineText(int index) {
        TextContainer.TextBuffer buffer = new TextContainer.TextBuffer();
        onSchemeChanged(buffer, index);
        return buffer.toString();
    }

    private void showAddBookmark() {
        if (listAdapter.getCount() == 0 || TextUtils.isEmpty(filePath)) {
            return;
        }
        final int index = currentLineIndex();
        final String text = lineText(index).trim();
        View first = listView.getChildAt(0);
        final int top = first != null && index == listView.getFirstVisiblePosition() ? first.getTop() : 0;
        DialogHelper.showBookmarkAddDialog(this, getString(R.string.act_text_add_bookmark), getString(R.string.act_text_line),
                String.valueOf(index + 1), text, text.length() > 40 ? text.substring(0, 40) : text,
                new ResultCallback<String[]>() {
                    @Override
                    public void run(String[] comment) {
                        if (comment == null) {
                            return;
                        }
                        final Bookmark bookmark = new Bookmark(0, filePath, comment[0], index + 1, top, "");
                        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                BookmarkDao dao = new BookmarkDao(ImageViewerApp.imageLoader);
                                dao.insert(bookmark);
                                dao.trimToLimit();
                            }
                        });
                    }
                }, new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean copy) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", lineText(index)));
                    }
                }, new ResultCallback<Boolean>() {
                    @Override
                    public void run(Boolean select) {
                        new SelectItemTask(ActText.this).selectItem(new Integer[]{index + 1});
                    }
                });
    }

    private void showGotoLine() {
        final int count = listAdapter.getCount();
        if (count == 0) {
            return;
        }
        final EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle(R.string.act_text_goto_line)
                .setMessage(getString(R.string.act_text_goto_line_range, 1, count))
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        new SelectItemTask(ActText.this).selectItem(new Integer[]{Integer.parseInt(edit.getText().toString().trim())});
                    } catch (NumberFormatException e) {
                        AppLog.logThrowable(e);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showFind() {
        if (listAdapter.getCount() == 0) {
            return;
        }
        final EditText edit = new EditText(this);
        edit.setSingleLine();
        edit.setText(lastSearch);
        new AlertDialog.Builder(this).setTitle(R.string.act_text_find)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    lastSearch = edit.getText().toString();
                    if (lastSearch.length() > 0) {
                        findFrom(currentLineIndex() + 1, lastSearch);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Looks for keyword from the given line on, off the UI thread, with the case rule of the
     * "case-sensitive search" setting, and selects the first line holding it.
     */
    void findFrom(final int startIndex, final String keyword) {
        final int count = listAdapter.getCount();
        final boolean caseSensitive = ViewerSettings.getInstance().searchCaseSensitive;
        ImageViewerApp.getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String key = caseSensitive ? keyword : keyword.toLowerCase();
                int found = -1;
                try {
                    for (int i = startIndex; i < count && found < 0; i++) {
                        String line = lineText(i);
                        if ((caseSensitive ? line : line.toLowerCase()).contains(key)) {
                            found = i;
                        }
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                final int line = found;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (line >= 0) {
                            new SelectItemTask(ActText.this).selectItem(new Integer[]{line + 1});
                        } else {
                            showMessage(getString(R.string.act_text_not_found, keyword), false);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySettings();
        listView.invalidateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveLastPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActTextHelper.cancelHideTask(this);
        if (fontTask != null) {
            fontTask.stopTask();
        }
        if (loader != null) {
            loader.cancel();
        }
    }
}
