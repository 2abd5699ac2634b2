/*
 * Shows a local SWF file, named by the path of the launching intent's data URI, inside a WebView
 * with plugins and JavaScript turned on. onCreate checks that the file exists and is readable,
 * configures the WebView through setUpWebView, then loads HTML that buildHtml makes by filling an
 * asset template with the file's URL. The options menu's info item starts a DetailFileTask for the
 * same file, and onDestroy stops the current one. Pausing blanks the page and finishes the
 * activity, so the viewer does not return after leaving the screen.
 */
package org.test.flashtest.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import org.dalvero.zipperplus.R;
import android.os.Build;
import app.filebrowser.copymove.CachedImage;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.FileIntentUtils;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {
    public static String swfPathKey = "Swf File Path";

    private ProgressDialog progressDialog = null;
    private WebView webView;
    private String htmlContent;
    /**
     * Set only once the file passes the existence and read checks, and later passed to the info
     * task.
     */
    private File swfFile;
    private DetailFileTask detailTask;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 11)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.webviewactivity);
        boolean ret = false;
        Uri uri = getIntent().getData();
        // Without a data URI there is no file to show, so the activity closes before the WebView
        // is set up.
        if (uri == null)
            finish();
        else {
            // Must run before loadDataWithBaseURL below, which uses the webView field this method
            // assigns.
            setUpWebView();

            String path = uri.getPath();
            File file = new File(path);
            if (file.exists() && file.canRead() && file.canRead()) {
                ret = true;
                swfFile = file;

                htmlContent = buildHtml(swfFile);
                // The page is loaded from a string with no base URL, so the SWF is reached only
                // through the file URL that buildHtml wrote into it.
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
            }
            // ret stays false when the file is missing or unreadable, so the user sees a toast and
            // the activity ends.
            if (!ret) {
                Toast.makeText(WebViewActivity.this, getString(R.string.msg_failed_to_open_swf), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentUtils.applyLanguage(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
        // unload the page
        htmlContent = "";
        // Loading an empty page replaces the SWF content before the activity finishes.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (detailTask != null) {
            detailTask.stopTask();
            detailTask = null;
        }
    }

    private void setUpWebView() {
        webView = (WebView) findViewById(R.id.webview);

        webView .setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each navigated URL itself instead of
                // handing it to another app.
                return false;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
        });

        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WebView wv = (WebView)v;
                boolean consumed = false;
                try {
                    switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                            if(!wv.hasFocus())
                                consumed = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // consumed is false on every path, so each touch event continues to the WebView's
                // own handling.
                return consumed;
            }
        });

        // hide scroll bars
        webView.setVerticalScrollBarEnabled(false);// for vertical scroll bar
        webView.setHorizontalScrollBarEnabled(false);// for horizontal scroll bar

        // enable plugins and javascript
        WebSettings webSettings = webView.getSettings();
        // Plugins and JavaScript let the template page embed and run the SWF.
        webSettings.setPluginState(PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // Together with the wide viewport, the page starts at 50 percent zoom and can be zoomed
        // with the built-in controls.
        webView.setInitialScale(50);
    }

    /**
     * Reads the asset template line by line, adding back the '\n' that readLine strips, then
     * replaces each "%S" with the file's URL; any IOException leaves the result as "", which
     * onCreate loads as an empty page.
     */
    private String buildHtml(File file) {
        String ret ="";
        StringBuffer buf = new StringBuffer();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open("swfview.html")));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str).append('\n');
            }
            String fileUrl = Uri.fromFile(file.getAbsoluteFile()).toString().replace("'", "%27");
            // quoteReplacement keeps '$' or '\' in the path from being read as group references by
            // replaceAll.
            ret = buf.toString().replaceAll("%S", Matcher.quoteReplacement(fileUrl));
            return ret;
        } catch (IOException e) {
        } finally {
            // Closes the reader on both the success and the failure path.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {}
        }
        return ret;
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webviewactivity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.showinfo);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.showinfo:
            showFileInfo(swfFile);
            break;
        default:
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private void showFileInfo(File file) {
        // A running task is stopped before being replaced, so detailTask refers only to the latest
        // request.
        if (detailTask != null) {
            detailTask.stopTask();
        }
        CachedImage params = new CachedImage(file);
        params.fileType = 32;
        detailTask = new DetailFileTask(this, params);
        detailTask.startTask(new Void[]{null});
    }

    private void dismissProgressDialog() {
        // Clearing the field after dismissing makes repeated calls from onPause do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
