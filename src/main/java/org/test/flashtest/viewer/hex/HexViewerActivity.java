/*
 * Shows a file as a scrolling hex dump and lets the user search it for text or hex byte patterns.
 * The activity opens the file named by the "filepath" extra as a read-only RandomAccessFile.
 * HexLineAdapter reads one line's bytes from that open file each time a row is drawn and renders
 * the address, hex and ASCII columns. The row width is measured after the first layout pass.
 * SearchTask maps the whole file, collects every match into a shared list, and drives the
 * highlight through selectMatch. When the activity finishes, onPause cancels the search and closes
 * the file.
 */
package org.test.flashtest.viewer.hex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import app.bitmapcache.ViewerSettings;
import app.dialog.DialogHelper;
import app.settings.AppPrefs;
import callback.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.editor.hex.HexEditorActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.KeyListenerUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;

public class HexViewerActivity extends MyAppCompatActivity implements View.OnClickListener, ObservableScrollViewCallbacks {

    private static final String TAG = HexViewerActivity.class.getSimpleName();

    private Toolbar toolbar;
    private ObservableListView listView;
    private ProgressBar progressBar;

    private ViewGroup searchKeyArea;
    private EditText inputEdit;
    private TextView searchResultText;
    private TextView searchFoundText;
    private ImageView navPrevButton;
    private ImageView navNextButton;
    private ImageView searchButton;
    private CheckBox hexSearchCheck;

    private LayoutInflater inflater;
    /**
     * Held open for the activity's whole life because HexLineAdapter seeks and reads it on every
     * getView and getCount; onPause closes it only when the activity is finishing.
     */
    private RandomAccessFile randomFile;

    /**
     * Installed on inputEdit as its only filter while the hex-search checkbox is checked, and
     * removed again when it is unchecked.
     */
    private HexInputFilter inputFilter;

    private String filePath;
    private Typeface typeface;
    /**
     * Created only after the first global layout pass, so it stays null until then; code that uses
     * it checks for null first.
     */
    private HexLineAdapter adapter;

    /**
     * The search currently in progress or finished, if any. It is replaced on each new search and
     * dropped by cancelSearch, and the prev/next buttons navigate its match list.
     */
    private SearchTask searchTask;


    /**
     * Showing the keyboard targets inputEdit directly, while hiding it uses that view's window
     * token, so inputEdit must already be attached to the window.
     */
    private void setSoftInputVisible(boolean isVisible) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isVisible) {
            imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        }
    }

    /**
     * Passes true so the underlying task is also cancelled rather than only flagged, and forgets
     * it so the navigation buttons do nothing until the next search.
     */
    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.stop(true);
            searchTask = null;
        }
    }

    /**
     * Works out how many bytes fit on one row at the current screen width, capped at 16. It
     * inflates a throwaway row, applies the display typeface, and measures real glyph widths
     * instead of assuming them.
     */
    private void updateBytesPerLine() {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.hexviewer_item_line, null, false);
        TextView addrTv = (TextView) layout.findViewById(R.id.addrTv);
        TextView hexTv = (TextView) layout.findViewById(R.id.hexTv);
        TextView asciiTv = (TextView) layout.findViewById(R.id.asciiTv);
        try {
            addrTv.setTypeface(this.typeface);
            hexTv.setTypeface(this.typeface);
            asciiTv.setTypeface(this.typeface);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // Eight characters is the width of the "%08X" address that getView writes.
        int addrWidth = (int)addrTv.getPaint().measureText("BBBBBBBB");
        // The 14dp margin is subtracted along with the address width; what is left is shared by
        // the hex and ASCII columns.
        float margin = DensityUtil.dipToPx(this, 14.0F);
        float remainWidth = (width-addrWidth-margin);
        StringBuilder builder = new StringBuilder();
        StringBuilder asciiBuilder = new StringBuilder();
        int size = 0;
        int curWidth = 0;
        // Each byte adds "BB " to the hex column and one character to the ASCII column. The count
        // stops at the first byte whose combined width reaches the remainder, so size is the
        // number that fit strictly inside it. For example, if 11 bytes fit but the 12th does not,
        // size is 11.
        for (int i=0;i<16;i++) {
            builder.append("BB ");
            asciiBuilder.append("B");
            curWidth = (int)hexTv.getPaint().measureText(builder.toString()) + (int)asciiTv.getPaint().measureText(asciiBuilder.toString());
            if (curWidth >= remainWidth) {
                break;
            }
            size++;
        }
        // On a configuration change before the first layout the adapter does not exist yet, and
        // the layout listener in onCreate does this measurement instead.
        if (adapter != null) {
            adapter.setBytesPerLine(size);
        }
    }

    /**
     * Registers this activity for scroll callbacks, so onUpOrCancelMotionEvent can hide or show
     * the action bar.
     */
    private void setupAdapter() {
        adapter = new HexLineAdapter();
        listView.setAdapter(adapter);
        listView.setScrollViewCallbacks(this);
    }


    /**
     * Row numbers in the dialog are 1-based and run from 1 to getCount(). The dialog is skipped
     * when there is no adapter yet or the dump fits on a single row.
     */
    private void showGotoLineDialog() {
        if (adapter == null || adapter.getCount() <= 1)
            return;
        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(R.layout.text_gotoline_dialog, (ViewGroup)findViewById(R.id.layout_root));
        final EditText gotoLineEdit = (EditText)view.findViewById(R.id.gotoLine_edit);
        gotoLineEdit.setKeyListener(KeyListenerUtil.getNumberKeyListener());
        // The message shows the valid range, for example "1" to "3" for a 35-byte file at 16 bytes
        // per row.
        String format = String.format(getString(R.string.gotoLine_msg), 1, adapter.getCount());
        TextView txtView = (TextView) view.findViewById(R.id.gotoLine_text);
        txtView.setText(format);
        new RoundCornerAlertDialogBuilder(this).setTitle(getString(R.string.gotoLine_title))
                .setView(view)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        String strLine = gotoLineEdit.getText().toString().trim();
                        if (strLine.length() == 0)
                            return;
                        try {
                            // Converts the 1-based entry to a list position, so "1" becomes row 0.
                            // Zero or negative entries are ignored.
                            int nLine = Integer.parseInt(strLine) - 1;
                            if (nLine < 0) {
                                return;
                            }
                            if (adapter == null) {
                                return;
                            }
                            // Numbers beyond the last row are ignored. A valid row is placed 40
                            // pixels below the top of the list.
                            if (nLine < adapter.getCount()) {
                                listView.setSelectionFromTop(nLine, 40);
                            }
                        } catch (NumberFormatException e) {
                            AppLog.logThrowable(e);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }


    /**
     * Every view lookup and listener is wired before the file is opened, so an early finish()
     * leaves a fully built but empty screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexviewer);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolbar);

        listView = (ObservableListView) findViewById(R.id.hexList);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        searchKeyArea = (ViewGroup) findViewById(R.id.searchKeyArea);
        inputEdit = (EditText) findViewById(R.id.inputEdit);
        searchResultText = (TextView) findViewById(R.id.searchResult);
        searchFoundText = (TextView) findViewById(R.id.searchFound);
        navPrevButton = (ImageView) findViewById(R.id.navPrvBtn);
        navNextButton = (ImageView) findViewById(R.id.navNextBtn);
        searchButton = (ImageView) findViewById(R.id.searchBtn);
        hexSearchCheck = (CheckBox) findViewById(R.id.hexSearchChk);
        // The search bar stays hidden until the search menu item is chosen, and onBackPressed uses
        // its visibility to decide what Back does.
        searchKeyArea.setVisibility(View.GONE);
        inputEdit.setFocusable(true);
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Pressing the keyboard's search action goes through the same path as tapping the search
        // button.
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    return true;
                }
                return false;
            }
        });
        this.navPrevButton.setOnClickListener(this);
        this.navNextButton.setOnClickListener(this);
        this.searchButton.setOnClickListener(this);
        this.hexSearchCheck.setOnClickListener(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Intent it = this.getIntent();
        if (it != null && it.hasExtra("filepath")) {
            filePath = it.getStringExtra("filepath");
        }
        // Without a path there is nothing to show, so the activity ends at once.
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        try {
            File file = new File(filePath);
            this.setTitle(file.getName());
            // Opening the file here makes a missing or unreadable file end the activity before any
            // adapter exists.
            randomFile = new RandomAccessFile(file, "r");
        } catch (Exception e) {
            AppLog.logThrowable(e);
            finish();
            return;
        }
        inputFilter = new HexInputFilter();
        try {
            // If the asset cannot be loaded, typeface stays null. The setTypeface calls elsewhere
            // are wrapped in try blocks so rows still render.
            typeface = Typeface.createFromAsset(getAssets(), "fonts/hexdisplay.ttf");
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        // Row width depends on the measured display and the typeface, so the adapter is built and
        // sized only once the list has laid out.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // The listener removes itself first, so setup runs a single time even though
                    // global layout fires repeatedly.
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setupAdapter();
                    updateBytesPerLine();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hexviewer_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_search) {
            // Search
            searchKeyArea.setVisibility(View.VISIBLE);
            inputEdit.requestFocus();
            // The keyboard is requested 200 ms later so the search bar has become visible and
            // inputEdit holds focus; the delayed call does nothing if the activity is already
            // finishing.
            inputEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;
                    setSoftInputVisible(true);
                }
            }, 200);
        } else if (i == R.id.menu_gotoline) {
            // GoTo Line
            showGotoLineDialog();
        } else if (i == R.id.menu_edit) {
            // Edit
            if (!ViewerSettings.getInstance().underline) {
                // A one-element array lets the dialog callback read the checkbox state that
                // DialogHelper writes into it.
                final boolean[] checkedPosi = new boolean[]{false};
                DialogHelper.showOptionsDialog(this, getString(R.string.notice_caption), getString(R.string.msg_it_is_beta_function), getString(R.string.noMoreSee_cb), checkedPosi, true, new ResultCallback() {

                    public void onResult(Boolean result) {
                        if (result != null && result) {
                            // Yes selected.
                            if (checkedPosi[0]) {
                                // Ticking the checkbox sets this flag and the stored preference,
                                // so this notice is skipped the next time the editor is opened.
                                ViewerSettings.getInstance().underline = true;
                                AppPrefs.putBooleanPref(HexViewerActivity.this, "pref_checked_msg_hex_editor", true);
                            }
                            Intent editorIntent = new Intent(HexViewerActivity.this, HexEditorActivity.class);
                            editorIntent.putExtra("filepath", filePath);
                            startActivity(editorIntent);
                            finish();
                        }
                    }

                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }
                });
            } else {
                Intent editorIntent = new Intent(HexViewerActivity.this, HexEditorActivity.class);
                editorIntent.putExtra("filepath", filePath);
                startActivity(editorIntent);
                finish();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleanup only happens when the activity is really finishing. A plain pause keeps the file
        // open for when the user returns.
        if (isFinishing()) {
            setSoftInputVisible(false);
            cancelSearch();
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
                randomFile = null;
            }
        }
    }

    /**
     * Back works in stages. While a search runs, the first press only stops it. The next press
     * hides the search bar and clears the highlight. Only when the bar is hidden does the activity
     * close.
     */
    @Override
    public void onBackPressed() {
        if (searchKeyArea.isShown()) {
            // stop(false) sets the flag that ends the scan loop but does not cancel the task, so
            // matches found so far stay available.
            if (searchTask != null && searchTask.isRunning()) {
                searchTask.stop(false);
            } else {
                searchKeyArea.setVisibility(View.GONE);
                cancelSearch();
                if (adapter != null) {
                    adapter.setHighlight(-1, -1);
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            super.onBackPressed();
        }
    }


    /**
     * A rotation changes the available width, so the bytes per row are measured again;
     * setBytesPerLine refreshes the list.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBytesPerLine();
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onClick(View v) {
        // Switching between text and hex search clears the input, so text typed under one mode is
        // never read under the other.
        if (hexSearchCheck == v) {
            // hex search check box
            if (hexSearchCheck.isChecked()) {
                inputEdit.setText("");
                // In hex mode HexInputFilter is the only filter on inputEdit; unchecking replaces
                // the filters with an empty array.
                InputFilter[] filters = new InputFilter[]{inputFilter};
                inputEdit.setFilters(filters);
            } else {
                inputEdit.setText("");
                InputFilter[] filters = new InputFilter[]{};
                inputEdit.setFilters(filters);
            }
        } else if (navPrevButton == v) {
            // prv button
            if (searchTask != null) {
                searchTask.previousMatch();
            }
        } else if (navNextButton == v) {
            // nex button
            if (searchTask != null) {
                searchTask.nextMatch();
            }
        } else if (searchButton == v) {
            // search button
            setSoftInputVisible(false);
            cancelSearch();
            String inputStr = inputEdit.getText().toString();
            boolean errorFlag = false;
            // Text searches need at least two characters. Hex searches need at least four
            // characters after trimming, meaning two hex digits per byte for at least two bytes.
            if (inputStr.length() >= 2) {
                if (hexSearchCheck.isChecked()) {
                    inputStr = inputStr.trim();
                    if (inputStr.length() < 4) {
                        errorFlag = true;
                    } else {
                        // Spaces between hex pairs are removed, so "4A 5B" becomes "4A5B".
                        inputStr = StringUtils.replace(inputStr, " ", "");
                        // An odd digit count drops the trailing digit, so "4A5B6" is searched as
                        // "4A5B", because searchFile converts two digits per byte.
                        if (inputStr.length() % 2 != 0) {
                            inputStr = inputStr.substring(0, inputStr.length()-1);
                        }
                    }
                }
            } else {
                errorFlag = true;
            }
            if (errorFlag) {
                Toasts.showToastDuration(HexViewerActivity.this, getString(R.string.search_msg_enter_over_twochar), Toast.LENGTH_LONG);
                return;
            }
            try {
                File file = new File(filePath);
                if (file.exists()) {
                    // The checkbox state is captured when the task is built, so toggling it during
                    // a search does not affect the running scan.
                    searchTask = new SearchTask(hexSearchCheck.isChecked());
                    searchTask.startTask(new String[]{file.getAbsolutePath(), inputStr});
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
    }



    /**
     * Produces one list row per bytesPerLine bytes of the file. Each row is read straight from
     * randomFile when drawn, so no file content is cached beyond the current line.
     */
    class HexLineAdapter extends BaseAdapter {
        /**
         * Scratch state for the row currently being built in getView. It is overwritten on every
         * call and means nothing between calls.
         */
        private long lineOffset;
        private int bytesPerLine;
        private int bytesRead;
        private long selectionStart;
        private long selectionEnd;
        private boolean hasHighlight;
        /**
         * Sized once at 16, the most bytes updateBytesPerLine ever allows on a row, so a narrower
         * row reads only its first bytesPerLine entries.
         */
        private byte[] lineBuffer;
        private Spannable highlightedHexText;
        private Spannable highlightedAsciiText;
        /**
         * The highlighted byte range as row and column. All four are -1 when nothing is
         * highlighted, which makes getView's row range test false for every position.
         */
        private int startLine, endLine;
        private int startColumn, endColumn;
        /**
         * ARGB colors: the hex column highlight is opaque blue with white text, and the ASCII
         * column highlight is opaque yellow with black text.
         */
        private final int highlightBgColor = 0xff0000ff;
        private final int highlightFgColor = 0xffffffff;
        private final int asciiHighlightBgColor = 0xffffff00;
        private final int asciiHighlightFgColor = 0xff000000;

        public HexLineAdapter() {
            bytesPerLine = 16;
            bytesRead = 0;
            selectionStart = -1;
            selectionEnd = -1;
            hasHighlight = false;
            lineBuffer = new byte[bytesPerLine];
            startLine = -1;
            endLine = -1;
            startColumn = -1;
            endColumn = -1;
        }

        /**
         * Changing the width changes the row count and every offset, so the whole list is redrawn.
         */
        public void setBytesPerLine(int bytes) {
            bytesPerLine = bytes;
            notifyDataSetChanged();
        }

        /**
         * Takes inclusive file offsets of the first and last highlighted byte and converts them to
         * row and column. For example, at 16 bytes per row, offsets 20..22 give startLine 1,
         * startColumn 4, endLine 1, endColumn 6. Negative values clear the highlight.
         */
        public void setHighlight(long selStart, long selEnd) {
            selectionStart = selStart;
            selectionEnd = selEnd;
            if (selStart >= 0 && selEnd >= 0) {
                startLine = (int)(selStart / bytesPerLine);
                startColumn = (int)(selStart % bytesPerLine);
                endLine = (int)(selEnd / bytesPerLine);
                endColumn = (int)(selEnd % bytesPerLine);

                // When the first highlighted row is off screen, the list scrolls there 100 ms
                // later, leaving 40 pixels above it.
                if (startLine > listView.getLastVisiblePosition() || startLine < listView.getFirstVisiblePosition()) {
                    listView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            listView.setSelectionFromTop(startLine, 40);
                        }
                    }, 100);
                }
            } else {
                startLine = -1;
                endLine = -1;
                startColumn = -1;
                endColumn = -1;
            }
        }

        /**
         * Rounds the file length up to whole rows. For example, 35 bytes at 16 per row gives 2
         * full rows plus 1 partial row, so 3.
         */
        @Override
        public int getCount() {
            try {
                int size = (int)(randomFile.length() / bytesPerLine);
                int remain = (int) (randomFile.length() % bytesPerLine);
                size += (remain>0)?1:0;
                // The row and column are worked out again here because bytesPerLine may have
                // changed since setHighlight ran, and getCount runs before rows are drawn.
                if (selectionStart >= 0 && selectionEnd >= 0) {
                    startLine = (int)(selectionStart / bytesPerLine);
                    startColumn = (int)(selectionStart % bytesPerLine);
                    endLine = (int)(selectionEnd / bytesPerLine);
                    endColumn = (int)(selectionEnd % bytesPerLine);
                }
                return size;
            } catch (Exception e) {
                AppLog.logThrowable(e);
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled row views through LineViewHolder and sets the typeface only when a row
         * is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout = null;
            LineViewHolder holder = null;
            if (convertView == null) {
                layout = (LinearLayout) inflater.inflate(R.layout.hexviewer_item_line, parent, false);
                holder = new LineViewHolder(layout);
                try {
                    holder.addressView.setTypeface(typeface);
                    holder.hexView.setTypeface(typeface);
                    holder.asciiView.setTypeface(typeface);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
                layout.setTag(holder);
            } else {
                layout = (LinearLayout) convertView;
                holder = (LineViewHolder) layout.getTag();
            }
            AppLog.logDebug(TAG, holder.hexView.getWidth()+"");
            // set contents to line
            lineOffset = (long) position * bytesPerLine;
            try {
                randomFile.seek(lineOffset);
                // The last row may return fewer than bytesPerLine bytes. A read of zero or less
                // leaves the recycled view's old text untouched.
                bytesRead = randomFile.read(lineBuffer, 0, bytesPerLine);
                if (bytesRead > 0) {
                    // The address is the row's starting offset as eight uppercase hex digits, for
                    // example row 2 at 16 bytes per row gives "00000020".
                    String addrStr = String.format("%08X", lineOffset);
                    holder.addressView.setText(addrStr);

                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < bytesRead; i++) {
                        // Each byte is two hex digits with single spaces between, so a full row is
                        // bytesPerLine*3-1 characters long.
                        builder.append(String.format("%02X", lineBuffer[i]));
                        if (i < bytesRead-1) {
                            builder.append(" ");
                        }
                    }
                    
                    // Pads a short last row to the same length as a full one. For example, 14 of
                    // 16 bytes give 41 characters; the loop adds " " plus "  " plus " " for the
                    // first missing byte and "  " for the second, reaching 47, which is 16*3-1.
                    int rempty = bytesPerLine - bytesRead;
                    for (int i=0;i<rempty;i++) {
                        if (i == 0) {
                            builder.append(" ");
                        }
                        builder.append("  ");
                        if (i < rempty-1) {
                            builder.append(" ");
                        }
                    }

                    // set hex text
                    hasHighlight = false;
                    // A row is highlighted when it lies between startLine and endLine. The span
                    // shape depends on whether it is the only row, the first row, or a later row
                    // of the range.
                    if (startLine <= position && position <= endLine) {
                        highlightedHexText = new SpannableString(builder.toString());
                        if (startLine == endLine) {
                            // the start and the end are in the same line.
                            int from = startColumn * 3;
                            int to = endColumn * 3;

                            highlightedHexText.setSpan(new BackgroundColorSpan(highlightBgColor), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlightedHexText.setSpan(new ForegroundColorSpan(highlightFgColor), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (startLine == position) {
                            // the start and the end are different lines
                            // this is the first line.
                            int from = startColumn * 3;
                            // The first row of a multi-row match is highlighted from startColumn
                            // through the last byte on the row.
                            int to = (bytesPerLine - 1) * 3;

                            highlightedHexText.setSpan(new BackgroundColorSpan(highlightBgColor), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlightedHexText.setSpan(new ForegroundColorSpan(highlightFgColor), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            int from = 0;
                            // Middle rows are highlighted in full; the final row stops at
                            // endColumn.
                            int to = (endLine == position ? endColumn : bytesPerLine - 1) * 3;
                            highlightedHexText.setSpan(new BackgroundColorSpan(highlightBgColor), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlightedHexText.setSpan(new ForegroundColorSpan(highlightFgColor), from, to + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        hasHighlight = true;
                    }
                    if (hasHighlight) {
                        holder.hexView.setText(highlightedHexText);
                    } else {
                        holder.hexView.setText(builder.toString());
                    }

                    // set ascii text
                    builder.delete(0, builder.length());
                    for (int i = 0; i < bytesRead; i++) {
                        int ch = lineBuffer[i];
                        // Bytes are signed in Java, so values from 0x80 upward are negative here
                        // and show as "." along with the control characters; only printable ASCII
                        // 32 to 126 is shown as itself.
                        if (ch >= 0x20 && ch <= 0x7E) {     //32~126
                            builder.append((char) ch);
                        } else {
                            builder.append(".");
                        }
                    }
                    // Pads the short last row with one space per missing byte, so highlight
                    // offsets on the ASCII column stay in range.
                    for (int i=0;i<bytesPerLine-bytesRead;i++) {
                        builder.append(" ");
                    }
                    if (hasHighlight) {
                        highlightedAsciiText = new SpannableString(builder.toString());
                        if (startLine == endLine) {
                            int from = startColumn;
                            int to = endColumn;

                            highlightedAsciiText.setSpan(new BackgroundColorSpan(asciiHighlightBgColor), from, to + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlightedAsciiText.setSpan(new ForegroundColorSpan(asciiHighlightFgColor), from, to + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (startLine == position) {
                            int from = startColumn;
                            // In the ASCII column one byte is one character, so the first row of a
                            // multi-row match is highlighted from startColumn to the end of the
                            // row.
                            int to = bytesPerLine;

                            highlightedAsciiText.setSpan(new BackgroundColorSpan(asciiHighlightBgColor), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlightedAsciiText.setSpan(new ForegroundColorSpan(asciiHighlightFgColor), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            int from = 0;
                            int to = (endLine == position ? endColumn : bytesPerLine - 1);

                            highlightedAsciiText.setSpan(new BackgroundColorSpan(asciiHighlightBgColor), from, to + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlightedAsciiText.setSpan(new ForegroundColorSpan(asciiHighlightFgColor), from, to + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        holder.asciiView.setText(highlightedAsciiText);
                    } else {
                        holder.asciiView.setText(builder.toString());
                    }
                }
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
            return layout;
        }

    }


    /**
     * Caches a row's three TextViews in the row view's tag, so recycled rows skip findViewById.
     */
    class LineViewHolder {
        TextView addressView;
        TextView hexView;
        TextView asciiView;

        LineViewHolder(View view) {
            addressView = (TextView)view.findViewById(R.id.addrTv);
            hexView = (TextView)view.findViewById(R.id.hexTv);
            asciiView = (TextView)view.findViewById(R.id.asciiTv);
        }
    }

    /**
     * Inclusive file offsets of the first and last byte of one search hit.
     */
    class MatchRange {
        public long start;
        public long end;


        public MatchRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * The only path by which search results reach the list: it sets the highlight, or clears it
     * for null, and always redraws. It does nothing before the adapter exists.
     */
    public void selectMatch(MatchRange range) {
        if (adapter != null) {
            if (range != null) {
                adapter.setHighlight(range.start, range.end);
            } else {
                adapter.setHighlight(-1, -1);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans the file in the task's background step and reports each hit via publishProgress, which
     * reaches updateProgress. The cancelled flag serves both as the stop signal for the scan loop
     * and as the value isRunning reports.
     */
    private class SearchTask extends CommonTask {
        private boolean hexMode;

        /**
         * Set by stop() or on completion and polled on each byte of the scan, so setting it ends a
         * search promptly.
         */
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Written by the scan and read by the navigation and status methods. Vector's methods are
         * synchronized, so each add and get is atomic.
         */
        private Vector matches = new Vector();
        private int currentMatchIndex = -1;

        public SearchTask(boolean hexMode) {
            this.hexMode = hexMode;
        }

        /**
         * Builds the byte pattern, maps the whole file read-only, and walks it once, appending a
         * MatchRange for every match, overlapping ones included.
         */
        private void searchFile(File file, String searchValue) {
            byte[] searchBytes;
            if (hexMode) {
                searchValue = StringUtils.replace(searchValue, " ", "");
                // Two hex digits make one byte, so "4A5B" becomes 0x4A, 0x5B. The caller has
                // already removed spaces and made the length even.
                searchBytes = new byte[searchValue.length() / 2];
                for (int i = 0, j = 0; i < searchValue.length(); i += 2, j++) {
                    String byteStr = searchValue.substring(i, i + 2);
                    searchBytes[j] = (byte) Integer.valueOf(byteStr, 16).intValue();
                }
            } else {
                // Text mode matches the string's bytes in the platform default charset.
                searchBytes = searchValue.getBytes();
            }
            FileInputStream inputStream = null;
            FileChannel channel = null;
            byte searchByte;
            byte curByte = 0;
            int bytePosi = 0;
            long count = 0;
            long matchStart = 0;
            try {
                inputStream = new FileInputStream(file);
                channel = inputStream.getChannel();
                // The whole file is mapped in one region; runSearch catches OutOfMemoryError in
                // case this fails.
                MappedByteBuffer byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                // byte-by-byte comparison; a mismatch restarts at the first pattern byte, from the
                // byte after the start of the failed partial match
                while (byteBuffer.hasRemaining() && !cancelled.get()) {
                    curByte = byteBuffer.get();
                    // count is the offset of curByte. At pattern index 0 a match records
                    // matchStart, so a hit spans matchStart to matchStart plus pattern length
                    // minus 1.
                    if (searchBytes[bytePosi] == curByte) {
                        if (bytePosi == 0) {
                            matchStart = count;
                        }
                        // After a complete match bytePosi is set to -1 and then incremented to 0,
                        // so the next byte starts a fresh comparison. Overlapping matches are
                        // still found because no input is skipped.
                        if (bytePosi == searchBytes.length-1) {
                            matches.add(new MatchRange(matchStart, matchStart + searchBytes.length - 1));
                            publishProgress(new Void[0]);
                            bytePosi = -1;
                        }
                        bytePosi++;
                        searchByte = searchBytes[bytePosi];
                    } else {
                        // A failed partial match moves back to the byte after matchStart. For
                        // example, pattern "AAB" in "AAAB" fails at offset 2, moves back to offset
                        // 1 (count becomes 0 and is then incremented to 1), and then matches
                        // offsets 1..3.
                        if (bytePosi > 0) {
                            byteBuffer.position((int) (matchStart + 1));
                            count = matchStart;
                        }
                        bytePosi = 0;
                        searchByte = searchBytes[bytePosi];
                    }
                    count++;
                }
                channel.close();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } finally {
                try {
                    if (channel != null)
                        channel.close();
                } catch (IOException e) {
                }
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * The searchFound format receives the match count, the 1-based current index and the count
         * again; the index shows 0 while nothing is selected.
         */
        private void updateStatus() {
            int count = matches.size();
            String msg = String.format(getString(R.string.searchFound), count, (currentMatchIndex + 1), count);
            searchFoundText.setText(msg);
        }

        /**
         * param holds the absolute file path followed by the prepared search string. Errors and
         * memory failures are logged and end the scan with whatever matches were already found.
         */
        protected Void runSearch(String... param) {
            if (cancelled.get())
                return null;
            final String filename = param[0];
            final String searchKey = param[1];
            File file = new File(filename);
            if (file.exists() == false)
                return null;
            try {
                searchFile(file, searchKey);
            } catch (Exception e) {
                AppLog.logThrowable(e);
            } catch (OutOfMemoryError e) {
                AppLog.logThrowable(e);
            }
            if (cancelled.get())
                return null;
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runSearch((String[]) params);
        }

        public MatchRange getMatch(int index) {
            if (index >= 0 && index < matches.size()) {
                return (MatchRange) matches.get(index);
            } else {
                return null;
            }
        }

        public int getMatchCount() {
            return matches.size();
        }


        /**
         * Means not yet stopped or finished, because onPostExecute also sets the flag.
         */
        public boolean isRunning() {
            return !cancelled.get();
        }

        /**
         * Navigation needs at least two matches, since a single match is already selected. Moving
         * past the last match wraps to the first, so with 3 matches index 2 goes to 0.
         */
        public void nextMatch() {
            int matchCount = getMatchCount();
            if (matchCount < 2)
                return;
            if (currentMatchIndex + 1 >= getMatchCount()) {
                currentMatchIndex = 0;
            } else {
                currentMatchIndex++;
            }
            MatchRange match = getMatch(currentMatchIndex);
            if (match != null)
                selectMatch(match);
            updateStatus();
        }

        /**
         * Wraps backward the same way: with 3 matches, index 0 goes to 2.
         */
        public void previousMatch() {
            int matchCount = getMatchCount();
            if (matchCount < 2)
                return;
            if (currentMatchIndex - 1 < 0) {
                currentMatchIndex = getMatchCount() - 1;
            } else {
                currentMatchIndex--;
            }
            MatchRange match = getMatch(currentMatchIndex);
            if (match != null)
                selectMatch(match);
            updateStatus();
        }


        /**
         * Selects the first match as soon as it is published, then refreshes the counter on every
         * published match.
         */
        protected void updateProgress(Void... values) {
            if (cancelled.get())
                return;
            if (currentMatchIndex == -1 && getMatchCount() > 0) {
                currentMatchIndex = 0;
                MatchRange match = getMatch(0);
                if (match != null)
                    selectMatch(match);
            }
            updateStatus();
        }

        /**
         * Only the first call has any effect. A true argument also cancels the task itself, which
         * suppresses the completion status update. The progress bar is hidden through
         * runOnUiThread so this can be called from any thread.
         */
        public void stop(boolean cancelTask) {
            if (!cancelled.get()) {
                cancelled.set(true);
                if (cancelTask) {
                    cancel(false);
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        /**
         * Resets the selection and clears any earlier highlight before the scan begins.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            currentMatchIndex = -1;
            progressBar.setVisibility(View.VISIBLE);
            selectMatch(null);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Void[]) values);
        }

        /**
         * A cancelled task skips the final status update, but the progress bar is hidden either
         * way.
         */
        protected void onPostExecute(Void result) {
            if (!isCancelled()) {
                if (currentMatchIndex == -1 && getMatchCount() > 0) {
                    currentMatchIndex = 0;
                }
                updateStatus();
            }
            progressBar.setVisibility(View.GONE);
            // Marks the task as finished, so isRunning returns false and the next Back press
            // closes the search bar.
            cancelled.set(true);
        }
    }

    /**
     * Scrolling the list up hides the action bar and scrolling down shows it again.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        if (scrollState == ScrollState.UP) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!actionBar.isShowing()) {
                actionBar.show();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }
}
