/*
 * Shows a text file in a list with every match of a search query highlighted and scrolls to a
 * requested line. onCreate reads the path, query and line from the intent extras, turns a plain
 * query into a literal pattern, and starts LoadLinesTask. The task reads the file on a background
 * thread into the shared lines list, using the charset detected from its first bytes. On the UI
 * thread it then hands the list to a TextPreviewAdapter and positions the TextPreview. The back
 * key and onDestroy stop the task through a flag that the read loop checks between lines.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.searchsettings.SearchSettings;
import app.searchsettings.SearchSettingsStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.CharsetDetector;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

@Deprecated
public class TextViewer extends MyActivity {
    /**
     * Loaded in onCreate before anything else; its useRegex, ignoreCase, colors and text size
     * drive both query escaping and highlighting.
     */
    private SearchSettings settings;

    private String filePath;
    private String query;
    private int lineNumber;
    private TextPreview previewView;
    private LoadLinesTask searchTask;

    /**
     * Filled on the background thread by loadLines, then passed to the adapter and set to null in
     * showResult, so the activity does not keep its own copy of the lines.
     */
    ArrayList lines = new ArrayList();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (searchTask != null) {
            searchTask.stopTask();
            searchTask = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = SearchSettingsStore.load(getApplicationContext());

        setContentView(R.layout.string_search_textviewer);

        previewView = (TextPreview)findViewById(R.id.TextPreview);

        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                filePath = bundle.getString("path");
                query = bundle.getString("query");
                lineNumber = bundle.getInt("line");

                // showResult always compiles query as a regular expression, so a plain-text query
                // is escaped here to be matched literally.
                if (!settings.useRegex) {
                    query = StringSearch.escapeRegex(query);
                }

                setTitle(filePath);

                // The task only starts when extras are present; without them the view stays empty.
                searchTask = new LoadLinesTask();
                searchTask.startTask(filePath);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.string_search_mainmenu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only raises the stop flag; the background read ends on its next loop check and
        // showResult then skips building the adapter.
        if (searchTask != null) {
            searchTask.stopTask();
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_viewer) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + filePath), "text/plain");
                startActivity(intent);
                return true;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    class LoadLinesTask extends CommonTask<String, String, Boolean>
    {
        int foundLine;
        /**
         * Set from the UI thread by stopTask and read by the read loop and by showResult; once
         * true, no adapter is built.
         */
        boolean cancelled;

        /**
         * failed and errorMessage are set only by the inner catches, so only read or decode errors
         * produce a toast.
         */
        boolean failed;
        String errorMessage;

        public LoadLinesTask() {
            foundLine = -1;
            cancelled = false;
            failed = false;
            errorMessage = "";
        }

        /**
         * Returns true when the read loop ends without an exception, including when it stopped
         * early because cancelled was set. showResult tells these apart by checking cancelled
         * again.
         */
        protected Boolean loadLines(String ...params) {
            final String filePath = params[0];
            boolean loaded = false;

            File file = new File(filePath);
            if (file.exists()) {
                try {
                    InputStream bis = new BufferedInputStream(new FileInputStream(file), 65536);
                    // The mark lets reset rewind to the start after charset detection. This works
                    // only if the detector reads at most 65536 bytes; otherwise reset throws, the
                    // outer catch logs it, and loadLines returns false.
                    bis.mark(65536);

                    CharsetDetector cd = new CharsetDetector();
                    final String encode = cd.detectCharset(bis, false);
                    bis.reset();

                    BufferedReader br = null;
                    try {
                        // With no detected charset the reader falls back to the platform default.
                        if (encode != null) {
                            br = new BufferedReader(new InputStreamReader(bis, encode), 8192);
                        } else {
                            br = new BufferedReader(new InputStreamReader(bis), 8192);
                        }
                        String line;

                        while (((line = br.readLine()) != null) && !cancelled) {
                            lines.add(line);
                        }
                        loaded = true;

                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                        failed = true;
                        if (e.getMessage()!=null) errorMessage=e.getMessage();
                    } catch (OutOfMemoryError e) {
                        AppLog.logThrowable(e);
                        failed = true;
                        if (e.getMessage()!=null) errorMessage=e.getMessage();
                    } finally {
                        if (br != null) {
                            br.close();
                        }
                        bis.close();
                    }

                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            return loaded;
        }

        /**
         * Runs on the UI thread after loading. An error toast can appear even when result is
         * false; the list is shown only for a complete, uncancelled read.
         */
        protected void showResult(Boolean result) {
            if (failed && !TextUtils.isEmpty(errorMessage)) {
                Toasts.showToastDuration(TextViewer.this, errorMessage, Toast.LENGTH_SHORT);
            }

            if (result && !cancelled) {
                TextPreview.TextPreviewAdapter adapter = new TextPreview.TextPreviewAdapter(TextViewer.this.getApplicationContext(),
                        R.layout.string_search_textpreview_row, R.id.TextPreview, lines);

                lines = null;
                // With ignoreCase, CASE_INSENSITIVE together with UNICODE_CASE folds non-ASCII
                // letters too, and MULTILINE lets ^ and $ match at line boundaries.
                adapter.setHighlight(settings.ignoreCase ? Pattern.compile(query, Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.UNICODE_CASE)
                                                    :Pattern.compile(query),
                                     settings.foregroundColor,
                                     settings.backgroundColor,
                                     settings.textSize);

                previewView.setAdapter(adapter);

                int height = previewView.getHeight();
                // Offsets the target line a quarter of the view's height from the top. For
                // example, a height of 800 px puts it 200 px down.
                previewView.setSelectionFromTop(lineNumber-1, height/4);

                // Clearing searchTask makes later back presses and onDestroy skip stopTask on a
                // finished task.
                previewView = null;
                searchTask = null;
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return loadLines(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        public void stopTask() {
            // Only sets the flag; the running read is not interrupted and stops at the next line
            // boundary.
            cancelled = true;
        }
    }


}
