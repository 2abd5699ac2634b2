/*
 * Shows a read-only help text loaded from an app asset, chosen by the int extra
 * "intent_help_type": 1 picks the zip guide, and 2 picks the move guide by the ViewerSettings
 * isKorean flag. onCreate marks the chosen guide as shown, both in settings and with a marker
 * file, then starts GuideLoadTask. The task reads the asset in doInBackground, turns <b>…</b>
 * sections into bold spans, and onPostExecute puts the text into the body view. onDestroy stops
 * the task and saves a shown flag in preferences.
 */
package org.test.flashtest.tutorial.zipfileguide;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bitmapcache.ViewerSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.settings.AppPaths;
import app.settings.AppPrefs;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;

public class HelpUseGuideAct extends MyActivity {

    /**
     * Asset file names; the move guide has two names, picked between in onCreate.
     */
    private final String zipGuideFile = "zip_use_guide_kr.txt";
    private final String moveGuideKrFile = "file_move_use_guide_kr.txt";
    private final String moveGuideEnFile = "file_move_use_guide_en.txt";

    private LineEditText body;
    private TextView titleView;
    private ProgressBar loadingBar;
    /**
     * Read in onCreate and used again in onDestroy to pick which preference to set.
     */
    private int helpType;

    /**
     * Kept so onDestroy can stop a load that is still running.
     */
    private GuideLoadTask loadTask;

    private void initViews() {
        body = (LineEditText) findViewById(R.id.body);
        titleView = (TextView) findViewById(R.id.titleTv);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);

        // Neither view takes focus or clicks, so the EditText-based body acts as a plain read-only
        // display.
        titleView.setFocusable(false);
        titleView.setClickable(false);
        titleView.setText("Tip");
        body.setFocusable(false);
        body.setClickable(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the app's chosen language after a configuration change.
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without the extra there is nothing to show, so the activity closes before a layout is
        // set; hasExtra is checked first, so the default 1 never applies.
        if (intent != null && intent.hasExtra("intent_help_type")) {
            helpType = intent.getIntExtra("intent_help_type", 1);
        } else {
            finish();
            return;
        }

        // The layout must be set before initViews looks up the views.
        setContentView(R.layout.zipfile_guide_layout);
        initViews();

        String assetFileName = "";
        if (helpType == 1) {
            assetFileName = zipGuideFile;
            // Marks the guide as shown in the in-memory settings and with an empty marker file in
            // the app root folder; a failure to create the file is only logged, so the guide still
            // opens.
            ViewerSettings.getInstance().zipUserGuideShown = true;
            try {
                new File(AppPaths.zipperRootDir, ".unzipExplain").createNewFile();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        } else if (helpType == 2) {
            if (ViewerSettings.getInstance().isKorean)
                assetFileName = moveGuideKrFile;
            else
                assetFileName = moveGuideEnFile;
            ViewerSettings.getInstance().moveGuideShown = true;
            try {
                new File(AppPaths.zipperRootDir, ".moveExplain").createNewFile();
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }

        // Started only after initViews, because onPreExecute shows loadingBar.
        loadTask = new GuideLoadTask(assetFileName);
        loadTask.startTask(new Void[]{null});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_use_guide, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopTask sets the cancelled flag that doInBackground and onPostExecute check, so a
        // half-read guide is not shown.
        if (loadTask != null)
            loadTask.stopTask();
        // The persisted flag, set alongside the in-memory one from onCreate.
        if (helpType == 1)
            AppPrefs.putBooleanPref(this, "pref_shown_zip_user_guide_key", true);
        else if (helpType == 2)
            AppPrefs.putBooleanPref(this, "pref_shown_file_move_user_guide_key", true);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int menuId = item.getItemId();
        // Only the close item is handled, yet true is returned for every item.
        if (menuId == R.id.menu_close) {
            finish();
        }
        return true;
    }

    class GuideLoadTask extends CommonTask<Void, Void, Void> {

        /**
         * Carries the styled text from doInBackground to onPostExecute.
         */
        CharSequence result;

        String assetName;

        /**
         * Own flag next to the task's cancel state, so the read loop can check it between lines.
         */
        boolean cancelled = false;

        public GuideLoadTask(String assetName) {
            this.assetName = assetName;
        }

        // Removes the start/end tags from the text and makes the enclosed parts bold
        public CharSequence applyBoldTags(CharSequence text, String tagStart, String tagEnd) {
            // Each Point is a bold range: x is the start and y the end index in the tag-free text.
            ArrayList<Point> tagged = new ArrayList<>();
            StringBuilder sb = new StringBuilder(text);
            int startDelLength = tagStart.length();
            int endDelLength = tagEnd.length();
            // startTag points just past the opening tag and endTag at the closing tag found after
            // it; the loop ends once no closing tag is found.
            int startTag = sb.indexOf(tagStart) + startDelLength;
            int endTag = sb.indexOf(tagEnd, startTag);
            while (startTag > -1 && endTag > -1) {
                // The closing tag is removed first so startTag stays valid; removing the opening
                // tag then shifts the enclosed text left by its length. Example: "a<b>xy</b>c"
                // gives startTag 4 and endTag 6, leaves "axyc" and records (1, 3), covering "xy".
                sb.delete(endTag, endTag + endDelLength);
                sb.delete(startTag - startDelLength, startTag);

                startTag = startTag - startDelLength;
                endTag = endTag - startDelLength;
                tagged.add(new Point(startTag, endTag));
                // The next search starts at the end of the last bold range in the shortened text.
                startTag = sb.indexOf(tagStart, endTag) + startDelLength;
                endTag = sb.indexOf(tagEnd, startTag);
            }

            SpannableStringBuilder styled = new SpannableStringBuilder(sb);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the bold span.
            for (int i = 0; i < tagged.size(); i++)
                styled.setSpan(new StyleSpan(Typeface.BOLD), tagged.get(i).x, tagged.get(i).y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return styled;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        public void stopTask() {
            // Guarded so that repeated calls cancel only once.
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (cancelled)
                return null;
            StringBuilder buffer = new StringBuilder();
            // readLine drops line endings, so each line gets the platform separator added back.
            String separator = System.getProperty("line.separator");
            try {
                AssetManager am = getAssets();
                InputStream inputStream = am.open(assetName);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
                try {
                    String line = null;
                    // Checked per line so that a stop during a long read exits early.
                    while (((line = reader.readLine()) != null)) {
                        if (cancelled)
                            break;
                        buffer.append(line).append(separator);
                    }
                } finally {
                    // Closing the BufferedReader also closes the asset stream, and finally does so
                    // even when reading fails.
                    reader.close();
                }
            } catch (Exception e) {
                // Read errors are only logged; whatever was read before the failure is still
                // shown.
                AppLog.logThrowable(e);
            }
            if (!cancelled) {
                String strBody = buffer.toString();
                // Plain text is stored first so that if applyBoldTags throws, the untagged text is
                // still shown.
                result = strBody;
                try {
                    result = applyBoldTags(strBody, "<b>", "</b>");
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Views are left untouched while the activity is closing.
            if (isFinishing())
                return;
            loadingBar.setVisibility(View.GONE);
            if (!cancelled && !isCancelled()) {
                body.setText(this.result);
                // Cleared once handed to the view, so the task holds no copy.
                this.result = null;
            }
        }

    }

}
