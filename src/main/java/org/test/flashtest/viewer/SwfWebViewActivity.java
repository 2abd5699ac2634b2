/*
 * Shows a local file in a WebView by filling the bundled swfview.html asset with the file's URL
 * and loading the result with plugins and JavaScript on. onCreate resolves the intent URI to a
 * path through UriUtils. It shows a toast and finishes when there is no URI, the path is not an
 * existing readable file, or resolution throws IllegalArgumentException. The showinfo menu item
 * runs a DetailFileTask for the file, and a running task is stopped when a new one replaces it or
 * on destroy. onPause blanks the page and finishes, so leaving the screen always ends the
 * activity.
 */
package org.test.flashtest.viewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.filebrowser.copymove.CachedImage;

import media.UriUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.Toasts;

public class SwfWebViewActivity extends MyActivity {

    private ProgressDialog progressDialog = null;
    private WebView webView;

    private File file;

    private DetailFileTask fileTask;

    private String html;

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Reads the asset line by line and rejoins the lines with '\n'. If the asset cannot be read,
     * the method returns an empty string. Errors on close are ignored.
     */
    private String loadHtmlTemplate(File file) {
        StringBuilder b = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(getAssets().open("swfview.html")));
            String line = null;
            while ((line = br.readLine()) != null) {
                b.append(line);
                b.append('\n');
            }
        } catch (IOException e) {
            return "";
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        // Single quotes are percent-encoded so the URL contains no ' character. quoteReplacement
        // keeps any '$' or '\' in the URL literal when every "%S" in the template is replaced.
        String fileUrl = Uri.fromFile(file).toString().replace("'", "%27");
        return b.toString().replaceAll("%S", Matcher.quoteReplacement(fileUrl));
    }

    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webview);
        // Returning false lets the WebView load followed links itself rather than passing them to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            v.hasFocus();
                            break;
                    }
                } catch (Exception ex) {
                    AppLog.logThrowable(ex);
                }
                // returning true will ignore all related event handler
                return false;
            }

        });
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBuiltInZoomControls(true);
        // A wide viewport, zoom support and an initial scale of 50 percent start the page zoomed
        // out. Scrollbars are hidden.
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        webView.setInitialScale(50);
    }

    /**
     * Any running detail task is stopped first, so at most one task runs at a time.
     */
    private void showFileDetail(File file) {
        if (fileTask != null) {
            fileTask.stopTask();
        }
        CachedImage ci = new CachedImage(file);
        ci.fileType = 32;
        fileTask = new DetailFileTask(this, ci);
        fileTask.startTask(new Void[]{null});
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware acceleration is turned on for the whole window before the content view is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.webviewactivity);

        final Intent intent = getIntent();
        final Uri uri = intent.getData();
        // Without a data URI there is nothing to show.
        if (uri == null) {
            finish();
            return;
        }

        setupWebView();
        try {
            // If resolution throws IllegalArgumentException, control falls through to the failure
            // toast below.
            String path = UriUtils.getPathFromUri(ImageViewerApp.getInstance(), uri);
            File tmpFile = new File(path);
            if (tmpFile.exists() && tmpFile.canRead() && tmpFile.canRead()) {
                file = tmpFile;
                html = loadHtmlTemplate(file);
                // A null base URL gives the page the default about:blank base.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                return;
            }
        } catch (IllegalArgumentException e) {
            AppLog.logThrowable(e);
        }
        Toasts.showToastDuration(this, getString(R.string.msg_failed_to_open_swf), Toast.LENGTH_SHORT);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webviewactivity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The detail task is stopped so it does not outlive the activity.
        super.onDestroy();
        if (fileTask != null) {
            fileTask.stopTask();
            fileTask = null;
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // file is set here, because onCreate finishes the activity whenever it cannot set it.
        if (item.getItemId() == R.id.showinfo) {
            showFileDetail(file);
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();

        // Replacing the page with empty HTML unloads the loaded content before the activity
        // finishes.
        html = "";
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        // Finishing in onPause means any move to the background, even briefly, ends this activity.
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.showinfo);
        return super.onPrepareOptionsMenu(menu);
    }

}
