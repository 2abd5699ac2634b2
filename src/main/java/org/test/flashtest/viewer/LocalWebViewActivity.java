/*
 * Hosts a LocalWebView that opens the file named by the launching intent, with an address bar,
 * back, forward and refresh buttons, pull-to-refresh, page popups, screen capture and downloads.
 * onCreate finds the views, initViews configures the main web view through setupWebView, and
 * loadFromIntent turns the intent's file into a URL on an IO thread before loading it on the main
 * thread; if that fails the activity finishes. Popups a page opens become child LocalWebViews
 * inside childBrowserLayout, which hides the swipe area while shown, and navigation, reload and
 * address-bar loads act on that child first. A right-click script read from assets on a background
 * thread is injected on long click.
 */
package org.test.flashtest.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import browser.ChunkWriter;
import browser.DialogUtils;
import browser.FullscreenListener;
import browser.ListDialogHelper;

import callback.ResultCallback;

import capture.CaptureCallback;

import com.google.android.material.snackbar.Snackbar;

import media.UriUtils;

import io.reactivex.rxjava3.core.Single;

import app.share.CachedDrawableSpan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.RainbowProgresssBar;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.FileTypeDetector;
import org.test.flashtest.util.FileUris;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.MimeTypes;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Toasts;
import org.test.flashtest.util.WebViewUtil;
import org.test.flashtest.viewer.web.BackKeyDetectEditText;
import org.test.flashtest.viewer.web.LocalWebView;
import org.test.flashtest.viewer.web.WebViewCaptureTask;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * local web viewer<br/>
 */
public class LocalWebViewActivity extends MyAppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LocalWebViewActivity";

    private RainbowProgresssBar loadingBar;
    private LocalWebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup fullVideoLayout;
    private Toolbar toolbar;
    private LinearLayout childBrowserLayout;

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private TextView searchBar;
    private ViewSwitcher addressBarSwitcher;
    /**
     * Created in initViews; hides the loading bar and stops its animation. onPageFinished posts it
     * with a 1000 ms delay and onPageStarted removes it, so a load that starts soon after another
     * finishes can keep the bar on screen.
     */
    private Runnable hideLoadingTask;

    /**
     * Set when a long click injects the right-click script and cleared at each page start, so the
     * script runs at most once per page load.
     */
    private boolean longClickPending;

    /**
     * Time of the previous back press in milliseconds, used by onBackPressed for the
     * exit-on-second-press window of 2000 ms.
     */
    private long lastBackPressTime = 0;

    /**
     * Chrome client of the main web view only; popup clients are never stored here. onBackPressed
     * offers each back press to it first.
     */
    private ChunkWriter chromeClient;
    /**
     * Registered with the swipe layout's tree observer in onStart and removed in onStop.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Written by the callback, which runs on the background thread started in
     * loadRightClickScriptAsync, and read on the main thread by the long-click listener; volatile
     * makes the write visible across those threads.
     */
    private volatile String rightClickScript;

    /**
     * Dialog currently on screen for a network error; it stays set while the dialog shows so that
     * only one error dialog appears at a time.
     */
    private Dialog errorDialog;

    /**
     * Cleared at the start of each loadFromIntent and set to the resolved URL, possibly empty,
     * when the result arrives.
     */
    private String loadedUrl;

    /**
     * Capture task in progress; each new capture stops the previous task before replacing it.
     */
    private WebViewCaptureTask captureTask;

    /**
     * Returns the intent's data as a File only when UriUtils yields a non-empty path and that file
     * exists, otherwise null. Runs on the IO scheduler from the open-in-other-browser menu item,
     * which checks beforehand that the data is not null.
     */
    private static File getIntentFile(Intent intent) {
        File file = null;
        String path = UriUtils.getPath(ImageViewerApp.getInstance(), intent.getData());
        if (StringUtils.isNotEmpty(path)) {
            file = new File(path);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * A null result means no existing file was found, so nothing is opened.
     */
    private void onFileReady(File result) {
        if (result != null) {
            openWithChooser(result);
        }
    }

    private static void logThrowable(Throwable error) {
        AppLog.logThrowable(error);
    }

    /**
     * Configures both the main web view and popup children; wv.isPopupWindow() decides whether the
     * chrome client is stored and whether intent URLs close the window. Called from initViews for
     * the main view and from createChildWebView for each popup.
     */
    private void setupWebView(final LocalWebView wv) {
        WebViewClient webViewClient = new WebViewClient() {

            private boolean isTextFile(String url) {
                String lowerCase = url.toLowerCase();
                return lowerCase.endsWith(".srt") || lowerCase.endsWith(".smi") || lowerCase.endsWith(".txt") || lowerCase.endsWith(".log")
                        || lowerCase.endsWith(".xml") || lowerCase.endsWith(".json");
            }

            // Only the timeout, connect, host-lookup and IO error codes open the network error
            // dialog; all other codes are ignored. The empty URL passed on makes the dialog's
            // refresh reload the active page.
            private void handleLoadError(final WebView view, int errorCode, final String url) {
                switch (errorCode) {
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                    case WebViewClient.ERROR_IO:
                        showNetworkError("");
                        break;
                    default:
                        break;
                }
            }

            private WebResourceResponse interceptFileRequest(String url) {
                if (url.startsWith("file://")) {
                    if (isTextFile(url)) {
                        try {
                            File file = new File(url.replace("file://", ""));
                            FileInputStream fis = new FileInputStream(file);
                            // The open stream is handed to the WebView in the response, which then
                            // reads from it.
                            WebResourceResponse wrr = new WebResourceResponse("text/plain", "UTF-8", fis);
                            return wrr;
                        } catch (Exception e) {
                            AppLog.logThrowable(e);
                        }
                    }
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);


                // The bar is shown and animated only when it is not already visible; at that point
                // any pending hide is removed first.
                if (loadingBar.getVisibility() != View.VISIBLE) {
                    loadingBar.removeCallbacks(hideLoadingTask);
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.startAnimation();
                }
                // A new page gets a fresh chance to have the right-click script injected on long
                // click.
                longClickPending = false;

                // In a popup, a URL that handleIntentUrl reports as handled closes the popup, and
                // the method returns before the address bar is updated. Exceptions from that check
                // are logged and the page goes on loading.
                if (wv.isPopupWindow() && StringUtils.isNotEmpty(url)) {
                    try {
                        if (wv.handleIntentUrl(LocalWebViewActivity.this, url)) {
                            closeChildWindow();
                            return;
                        }
                    } catch (Exception e) {
                        AppLog.logThrowable(e);
                    }
                }

                if (url != null)
                    searchBar.setText(url);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Reposting the delayed hide replaces any earlier pending one, so the bar hides
                // 1000 ms after the latest finished page.
                if (loadingBar.getVisibility() != View.GONE) {
                    loadingBar.removeCallbacks(hideLoadingTask);
                    loadingBar.postDelayed(hideLoadingTask, 1000);
                }
                if (url != null)
                    searchBar.setText(url);
                // Cookies are flushed after each finished page.
                WebViewUtil.flushCookies();
            }

            // Returning true means the activity took the URL; false lets the WebView load it. tel:
            // opens the dialer, mailto: a SENDTO intent, sms/mms schemes and URLs ending in ".apk"
            // a VIEW intent. http, https and javascript URLs stay in the WebView, and every other
            // scheme is parsed as an intent URI.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                try {
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        ret = true;
                    } else if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        ret = true;
                    } else if (url.startsWith("sms:") || url.startsWith("smsto:")
                            || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        ret = true;
                    } else if (url.endsWith(".apk")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        ret = true;
                    } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
                        ret = false;
                    } else {
                        Intent intent = null;
                        boolean bIntentUri = false;
                        try {
                            // A URL that does not parse as an intent URI is logged and left to the
                            // WebView by returning false.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            AppLog.logError(TAG, "URI syntax error : " + url + ":" + e.getMessage());
                            return false;
                        }
                        if (url.startsWith("intent")) {
                            if (getPackageManager().resolveActivity(intent, 0) == null) {
                                String packagename = intent.getPackage();
                                if (packagename != null) {
                                    Uri uri = Uri.parse("market://search?q=pname:" + packagename);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                    bIntentUri = true;
                                }
                            }
                        }
                        // Otherwise only the parsed intent's data string is kept, as a plain VIEW
                        // intent; its action, package, component and extras are dropped. A null
                        // data string makes Uri.parse throw, which the outer catch handles.
                        if (bIntentUri == false) {
                            Uri uri = Uri.parse(intent.getDataString());
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                        }
                        try {
                            startActivity(intent);
                            ret = true;
                        } catch (ActivityNotFoundException ex) {
                            AppLog.logThrowable(ex);
                        }
                    }
                } catch (Exception e) {
                    String msg = e.getMessage();
                    if (StringUtils.isNotEmpty(msg)) {
                        Toasts.showToastDuration(LocalWebViewActivity.this, msg, Toast.LENGTH_SHORT);
                    }
                }
                return ret;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The deprecated error callback feeds the error code to handleLoadError, which
                // filters it.
                handleLoadError(view, errorCode, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Both shouldInterceptRequest overloads send the URL to the same helper, so the
                // text-file handling covers both the request-object and string-URL callbacks.
                String url = request.getUrl().toString();
                return interceptFileRequest(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return interceptFileRequest(url);
            }

        };

        // Each web view gets its own chrome client built on fullVideoLayout. A page's request to
        // close its window removes the child popup pane.
        final ChunkWriter client = new ChunkWriter(null, fullVideoLayout, null, wv) {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                AppLog.logDebug(TAG, "onCloseWindow");
                closeChildWindow();
            }

            // Replaces any existing popup with a new child web view and passes it back through the
            // WebViewTransport in resultMsg; sendToTarget hands the child to the page that asked
            // for it. The main swipe area is hidden while the child is shown, so at most one popup
            // is visible.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                AppLog.logDebug(TAG, "onCreateWindow");
                childBrowserLayout.removeAllViews();
                WebView child = createChildWebView();
                childBrowserLayout.addView(child);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(child);
                resultMsg.sendToTarget();

                swipeRefresh.setVisibility(View.GONE);
                childBrowserLayout.setVisibility(View.VISIBLE);
                return true;
            }


        };
        // Entering fullscreen forces landscape, hides the action bar, adds the fullscreen and
        // keep-screen-on window flags and dims the system UI; leaving reverses each step and
        // forces portrait. Nothing changes once the activity is gone.
        client.setFullscreenListener(new FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                if (!ActivityUtils.isActivityGone(LocalWebViewActivity.this)) {
                    if (fullscreen) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                        if (getSupportActionBar() != null) {
                            getSupportActionBar().hide();
                        }

                        android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
                        attrs.flags |= android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getWindow().setAttributes(attrs);
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        if (getSupportActionBar() != null) {
                            getSupportActionBar().show();
                        }

                        android.view.WindowManager.LayoutParams attrs = getWindow().getAttributes();
                        attrs.flags &= ~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getWindow().setAttributes(attrs);
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });

        WebView webview = wv;
        webview.setWebViewClient(webViewClient);
        webview.setWebChromeClient(client);
        // Only the main view's client is kept, so onBackPressed never asks a popup's client.
        if (!wv.isPopupWindow()) {
            chromeClient = client;
        }


        CookieManager cookieManager = CookieManager.getInstance();

        // Below Lollipop a CookieSyncManager instance has to exist for the sync calls in onPause
        // and onResume. From Lollipop on, mixed content and third-party cookies are allowed for
        // this view. Cookies are accepted on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(LocalWebViewActivity.this);
        } else {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webview, true);
        }
        cookieManager.setAcceptCookie(true);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSaveFormData(true);
        webview.getSettings().setSavePassword(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);

        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);

        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webview.getSettings().setTextZoom(100);

        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // File URLs may be loaded, but pages loaded from them get neither file-origin nor
        // universal cross-origin access.
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);


        webview.setDownloadListener(new DownloadHandler(this));

        wv.setLongClickable(true);
        // A long click injects the right-click script once per page, and only after it has loaded
        // and is non-empty. Returning false lets the view's default long-click handling run too.
        wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickPending == false) {
                    if (StringUtils.isNotEmpty(rightClickScript)) {
                        longClickPending = true;
                        // attach rightclick Javascript
                        WebViewUtil.evaluateScript(wv, rightClickScript); // run on the main thread.
                    }
                }
                return false;
            }
        });


    }


    /**
     * Offers open (item 0, with a chooser) or send (item 1, as a one-file share) for a captured
     * file. Picking an item does not dismiss the dialog; only Cancel does.
     */
    private void showFileOptionsDialog(File savedFile) {
        CharSequence[] items = new CharSequence[]{getString(R.string.open), getString(R.string.send)};
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 0) {
                    FileIntentUtils.openWithChooser(LocalWebViewActivity.this, savedFile, false);

                } else if (which == 1) {
                    ArrayList<File> files = new ArrayList<>();
                    files.add(savedFile);
                    FileIntentUtils.shareFiles(LocalWebViewActivity.this, files, "");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Item 0 captures the current page and item 1 starts the scroll capture. Whichever is chosen,
     * a running capture is stopped first. The shared callback toasts the file path and offers open
     * or send, but only for a non-null file while the activity is alive.
     */
    private void showCaptureDialog() {

        CharSequence[] items = new CharSequence[]{getString(R.string.capture_current_page)
                , getString(R.string.capture_scroll_capture)};
        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean bScrollCapture = which == 1;

                if (captureTask != null) {
                    captureTask.stopTask();
                }
                CaptureCallback<File> callback = new CaptureCallback<File>() {
                    @Override
                    public void onResult(File f) {
                        if (f != null) {
                            if (ActivityUtils.isActivityAlive(LocalWebViewActivity.this)) {
                                Toasts.showToastDuration(LocalWebViewActivity.this, f.getAbsolutePath(), Toast.LENGTH_SHORT);
                                showFileOptionsDialog(f);
                            }
                        }
                    }
                };

                if (bScrollCapture) {
                    startScrollCapture(callback);
                } else {
                    // The current-page capture starts 100 ms later on the web view's queue. The
                    // task is stopped again inside run, in case another capture started during the
                    // delay.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (captureTask != null) {
                                captureTask.stopTask();
                            }
                            captureTask = new WebViewCaptureTask(LocalWebViewActivity.this, webView, false, callback);
                            captureTask.startTask();
                        }
                    }, 100);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Destroys the child web view if one is shown, empties the pane and shows the main swipe area
     * again; calling it with no child only resets visibility.
     */
    private void closeChildWindow() {
        if (childBrowserLayout.getChildCount() > 0 && childBrowserLayout.getChildAt(0) instanceof WebView) {
            WebViewUtil.destroyWebView((WebView) childBrowserLayout.getChildAt(0));
        }
        childBrowserLayout.removeAllViews();

        swipeRefresh.setVisibility(View.VISIBLE);
        childBrowserLayout.setVisibility(View.GONE);
    }

    /**
     * The popup flag is set before setupWebView, which reads it to decide the chrome-client and
     * intent-URL handling.
     */
    private WebView createChildWebView() {
        LocalWebView wv = new LocalWebView(this);
        wv.setPopupWindow(true);
        setupWebView(wv);
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return wv;
    }

    /**
     * Prefers the popup child when one is shown, otherwise the main view, which is null once
     * onDestroy or the exiting back press has destroyed it.
     */
    private WebView getActiveWebView() {
        if (childBrowserLayout.getChildCount() > 0 && childBrowserLayout.getChildAt(0) instanceof WebView) {
            return (WebView) childBrowserLayout.getChildAt(0);
        }
        return webView;
    }

    /**
     * With a popup shown, back always counts as handled: it goes back in the child's history, or
     * closes the child when there is none. Otherwise the main view goes back if it can. False
     * means nothing was left to go back to, and onBackPressed moves on to its exit check.
     */
    private boolean goBack() {
        if (childBrowserLayout.getChildCount() > 0 && childBrowserLayout.getChildAt(0) instanceof WebView) {
            WebView wv = (WebView) childBrowserLayout.getChildAt(0);
            if (wv.canGoBack()) {
                wv.goBack();
            } else {
                closeChildWindow();
            }
            return true;
        }

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    /**
     * Forward navigation acts on the active view; false when it has no forward history or is null.
     */
    private boolean goForward() {
        WebView wv = getActiveWebView();
        if (wv != null && wv.canGoForward()) {
            wv.goForward();
            return true;

        }
        return false;
    }

    /**
     * Must run after onCreate has found the views, because setupWebView and the listeners use
     * them.
     */
    private void initViews() {
        swipeRefresh.setClipChildren(false);
        swipeRefresh.setClipToPadding(false);
        // The spinner is cleared at once and the active page is reloaded; the page's own loading
        // bar shows progress.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
                reloadPage();
            }
        });

        int sdkVersion = Build.VERSION.SDK_INT;
        // Web contents debugging is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, WebView draws the whole document rather than only the visible
            // part.
            WebView.enableSlowWholeDocumentDraw();
        }

        // setup webview
        setupWebView(webView);

        // setup searchbar
        searchBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter pressed on the search bar loads its text, and the key is consumed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            loadAddressBarUrl();
                            return true;
                    }
                }
                return false;
            }
        });

        // Created here, before loadFromIntent runs in onCreate, so the page callbacks that post or
        // remove it always find it set.
        hideLoadingTask = new Runnable() {
            @Override
            public void run() {
                if (loadingBar.getVisibility() != View.GONE) {
                    loadingBar.setVisibility(View.GONE);
                    loadingBar.stopAnimation();
                }
            }
        };


    }


    /**
     * Views are found before initViews, and loadFromIntent runs last. Its callback finishes the
     * activity when no file URL could be loaded; otherwise it starts the loading animation and
     * reads the right-click script in the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.localwebview_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (LocalWebView) findViewById(R.id.webView);
        addressBarSwitcher = (ViewSwitcher) findViewById(R.id.addressBar);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        childBrowserLayout = (LinearLayout) findViewById(R.id.childBrowserLayout);

        // web browser
        backButton = (ImageButton) findViewById(R.id.browser_back);
        forwardButton = (ImageButton) findViewById(R.id.browser_forward);
        refreshButton = (ImageButton) findViewById(R.id.browser_refresh);
        searchBar = (TextView) findViewById(R.id.browser_searchbar);
        loadingBar = (RainbowProgresssBar) findViewById(R.id.loadingPB);
        fullVideoLayout = (ViewGroup) findViewById(R.id.fullVideoLayout);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        addressBarSwitcher.setOnClickListener(this);

        setSupportActionBar(toolbar);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The pull distance is 150 dp in pixels; at density 2.0 that is 300 px.
        int swipeRefreshDistance = (int) (150 * displayMetrics.density);
        swipeRefresh.setDistanceToTriggerSync(swipeRefreshDistance);

        initViews();

        loadFromIntent(getIntent(), new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean loaded) {
                if (loaded) {
                    loadingBar.startAnimation();
                    loadRightClickScriptAsync(LocalWebViewActivity.this, new ResultCallback<String>() {
                        @Override
                        public void run(String script) {
                            // This callback runs on the background reader thread, so it drops the
                            // script once the activity is finishing.
                            if (isFinishing()) {
                                return;
                            }
                            rightClickScript = script;
                        }
                    });
                } else {
                    finish();
                }
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.localwebview_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cookies are flushed before the main web view is destroyed. Nulling the field makes the
        // later null checks, for example in the scroll-capture steps, stop early.
        WebViewUtil.flushCookies();

        if (webView != null) {
            WebViewUtil.destroyWebView(webView);
            webView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes the open-in-other-browser menu use the new file. The null callback means
        // a failed load here does not finish the activity.
        setIntent(intent);

        loadFromIntent(intent, null);

    }


    private static String getIntentFileUri(Intent fromIntent) {
        String uri = "";
        if (fromIntent != null && fromIntent.getData() != null) {
            String path = UriUtils.getPath(ImageViewerApp.getInstance(), fromIntent.getData());
            if (StringUtils.isNotEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    if (android.os.Build.VERSION.SDK_INT >= 35) {
                        uri = "file://" + file.getAbsolutePath();
                    } else {
                        uri = FileUris.getShareUri(file, fromIntent).toString();
                    }
                }
            }
        }
        return uri;
    }


    /**
     * Clears loadedUrl, resolves the URL on the IO scheduler and loads it on the main thread; a
     * resolution error is logged and reported as false.
     */
    private void loadFromIntent(Intent fromIntent, final ResultCallback<Boolean> callback) {
        loadedUrl = "";
        Single.fromCallable(() -> getIntentFileUri(fromIntent))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        val -> loadUrlFromIntent(callback, val),
                        err -> notifyLoadFailure(callback, err)
                );
    }

    /**
     * Reports true only when the URL is non-empty and loadUrl did not throw; an empty URL or a
     * thrown exception reports false. A null callback is allowed.
     */
    private void loadUrlFromIntent(ResultCallback<Boolean> callback, String urlToLoad) {
        loadedUrl = urlToLoad;
        if (StringUtils.isNotEmpty(urlToLoad)) {
            try {
                webView.loadUrl(urlToLoad);
                if (callback != null) {
                    callback.run(Boolean.TRUE);
                }
                return;
            } catch (Exception e) {
                AppLog.logThrowable(e);
            }
        }
        if (callback != null) {
            callback.run(Boolean.FALSE);
        }
    }

    private static void notifyLoadFailure(ResultCallback<Boolean> callback, Throwable error) {
        logThrowable(error);
        if (callback != null) {
            callback.run(Boolean.FALSE);
        }
    }

    /**
     * The MIME type comes from the file extension; with no extension the type stays null and no
     * default category is added. When FileUris reports a file provider in use, the URI is also
     * attached as ClipData. The chooser is titled with the file name, and a missing handler shows
     * a toast.
     */
    private void openWithChooser(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String mimeType = null;
        String ext = FileTypeDetector.getFileExtension(file);
        if (StringUtils.isNotEmpty(ext)) {
            mimeType = MimeTypes.getMimeType(ext);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }

        Uri uri = FileUris.getShareUri(file, intent);
        intent.setDataAndType(uri, mimeType);

        if (FileUris.useFileProvider()) {
            ClipData clip = ClipData.newRawUri("", uri);
            intent.setClipData(clip);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(Intent.createChooser(intent, file.getName()));
        } catch (ActivityNotFoundException e) {
            Toasts.showResToast(this, R.string.msg_no_found_launcher);

            AppLog.logThrowable(e);
        }
    }


    /**
     * Runs 300 ms later and gives up if the activity is gone by then. The active view's current
     * load is stopped, and non-empty bar text is converted by ListDialogHelper.toLoadableUrl
     * before loading.
     */
    private void loadAddressBarUrl() {
        searchBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ActivityUtils.isActivityGone(LocalWebViewActivity.this)) {
                    return;
                }

                searchBar.clearFocus();
                WebView wv = getActiveWebView();
                if (wv != null) {
                    wv.stopLoading();
                    String loadingUrl = searchBar.getText().toString();
                    if (StringUtils.isNotEmpty(loadingUrl)) {
                        wv.loadUrl(ListDialogHelper.toLoadableUrl(loadingUrl));
                    }
                }
            }
        }, 300);
    }


    /**
     * Reads the script on a new thread and calls the callback on that same thread, not the main
     * thread. The weak reference is checked once, before reading.
     */
    private void loadRightClickScriptAsync(final Context context, final ResultCallback<String> callback) {
        final WeakReference<Context> contextRef = new WeakReference<>(context);
        new Thread() {
            @Override
            public void run() {
                if (contextRef != null && contextRef.get() != null) {
                    final String script = readRightClickScript();
                    if (callback != null) {
                        callback.run(script);
                    }
                }
            }
        }.start();
    }


    @Override
    public void onPause() {
        // An OutOfMemoryError in the superclass pause is logged and finishes the activity,
        // skipping the cookie sync stop.
        try {
            super.onPause();
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
            finish();
            return;
        }
        // Below Lollipop, cookie syncing stops while paused and restarts in onResume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    public void onResume() {
        try {
            // An exception from the superclass resume is logged, and cookie sync still restarts.
            super.onResume();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }


    /**
     * Each title is two spaces plus a label, and the icon span covers the first character only,
     * range 0 to 1. "  Top" therefore shows as the icon, one space and "Top". Items missing from
     * the menu are skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topItem = menu.findItem(R.id.menu_top);
        MenuItem bottomItem = menu.findItem(R.id.menu_bottom);
        MenuItem closeMenu = menu.findItem(R.id.menu_close);
        MenuItem menuItemOpenOtherBrowser = menu.findItem(R.id.menu_open_other_webbrowser);
        MenuItem captureMenu = menu.findItem(R.id.menu_capture);

        SpannableStringBuilder builder;
        CachedDrawableSpan imgSpan;
        int len;
        if (topItem != null) {
            imgSpan = new CachedDrawableSpan(this, R.drawable.ic_format_vertical_align_top_black_36);
            builder = new SpannableStringBuilder("  " + "Top");
            len = 1;
            builder.setSpan(imgSpan, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            topItem.setTitle(builder);
        }

        if (bottomItem != null) {
            imgSpan = new CachedDrawableSpan(this, R.drawable.ic_format_vertical_align_bottom_black_36);
            builder = new SpannableStringBuilder("  " + "Bottom");
            len = 1;
            builder.setSpan(imgSpan, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bottomItem.setTitle(builder);
        }

        if (closeMenu != null) {
            imgSpan = new CachedDrawableSpan(this, R.drawable.ic_close_black_36);
            builder = new SpannableStringBuilder("  " + getResources().getString(R.string.close_btn));
            len = 1;
            builder.setSpan(imgSpan, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            closeMenu.setTitle(builder);
        }

        if (menuItemOpenOtherBrowser != null) {
            imgSpan = new CachedDrawableSpan(this, R.drawable.ic_web_black_36);
            builder = new SpannableStringBuilder("  " + getResources().getString(R.string.menu_item_open_webbrowser));
            len = 1;
            builder.setSpan(imgSpan, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuItemOpenOtherBrowser.setTitle(builder);
        }

        if (captureMenu != null) {
            imgSpan = new CachedDrawableSpan(this, R.drawable.ic_screen_catpure_36);
            builder = new SpannableStringBuilder("  " + "Capture");
            len = 1;
            builder.setSpan(imgSpan, 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            captureMenu.setTitle(builder);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Top and bottom act on the main web view even while a popup is shown; pageDown(true)
        // jumps to the bottom. Open-in-other-browser resolves the intent's file on the IO
        // scheduler and opens a chooser if the file exists; nothing happens without intent data.
        switch (item.getItemId()) {
            case R.id.menu_top:
                webView.scrollTo(0, 0);
                return true;
            case R.id.menu_bottom:
                webView.pageDown(true);
                return true;
            case R.id.menu_close:
                finish();
                return true;
            case R.id.menu_open_other_webbrowser: {
                final Intent fromIntent = getIntent();
                if (fromIntent != null && fromIntent.getData() != null) {
                    Single.fromCallable(() -> getIntentFile(fromIntent))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(val -> onFileReady(val),
                                    err -> logThrowable(err));
                }
                return true;
            }
            case R.id.menu_capture: {
                showCaptureDialog();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Back presses go, in order, to the main chrome client, the open address editor, popup or
     * history navigation, and last to the double-press exit. Cookies are flushed before navigation
     * is tried.
     */
    @Override
    public void onBackPressed() {
        if (chromeClient != null) {
            if (chromeClient.consumeBackPress()) {
                return;
            }
        }

        if (addressBarSwitcher.getDisplayedChild() != 0) {
            addressBarSwitcher.setDisplayedChild(0);
            return;
        }

        WebViewUtil.flushCookies();

        if (goBack()) {
            return;
        }

        // A second press within 2000 ms destroys the main view and exits: with a previous press at
        // 5000 and now 6500, 7000 > 6500 exits, while now 7500 only toasts. The time is recorded
        // on both paths, so each toast opens a new window.
        if ((lastBackPressTime + 2000) > System.currentTimeMillis()) {
            if (webView != null) {
                WebViewUtil.destroyWebView(webView);
                webView = null;
            }
            super.onBackPressed();
        } else {
            Toasts.showToastDuration(getBaseContext(), getString(R.string.msg_pressed_backkey_close_wnd), Toast.LENGTH_SHORT);
        }

        lastBackPressTime = System.currentTimeMillis();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browser_back:
                goBack();
                break;
            case R.id.browser_forward:
                goForward();
                break;
            case R.id.browser_refresh:
                reloadPage();
                break;
            case R.id.addressBar:
                showAddressBarEditor();
                break;
        }
    }


    /**
     * A page still loading (progress below 100) is stopped before the reload.
     */
    private void reloadPage() {
        WebView wv = getActiveWebView();
        if (wv != null) {
            if (wv.getProgress() != 100) {
                wv.stopLoading();
            }
            reloadWebView(wv);
        }
    }

    private void reloadWebView(WebView wv) {
        wv.reload();
    }


    /**
     * Shows a wait snackbar, whose failure is only logged. A background thread then pages the main
     * view to the bottom, waits 2 s, scrolls to the top, waits 1 s, and after the next layout
     * starts a scroll capture task. Each UI step returns early if the main view has been
     * destroyed, and an interrupted wait is logged before the sequence goes on.
     */
    private void startScrollCapture(final CaptureCallback<File> callback) {
        try {
            View rootView = findViewById(android.R.id.content);
            Snackbar.make(rootView, R.string.msg_wait_a_moment, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null) {
                            return;
                        }
                        webView.pageDown(true);
                    }
                });

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    AppLog.logThrowable(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null) {
                            return;
                        }
                        webView.scrollTo(0, 0);
                    }
                });

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    AppLog.logThrowable(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null) {
                            return;
                        }
                        WebViewCaptureTask.runAfterLayout(webView, new Runnable() {
                            @Override
                            public void run() {
                                if (webView == null) {
                                    return;
                                }
                                if (captureTask != null) {
                                    captureTask.stopTask();
                                }
                                captureTask = new WebViewCaptureTask(LocalWebViewActivity.this, webView, true, callback);
                                captureTask.startTask();
                            }
                        });
                    }
                });
            }
        }.start();
    }


    /**
     * Child 1 of the switcher is the address editor; if it is already shown, this returns at once.
     * Listeners are set again on each opening.
     */
    private void showAddressBarEditor() {
        if (addressBarSwitcher.getDisplayedChild() != 0) {
            return;
        }

        addressBarSwitcher.setDisplayedChild(1);
        final BackKeyDetectEditText addressEdit = (BackKeyDetectEditText) addressBarSwitcher.findViewById(R.id.addressEdit);
        ImageButton closeBtn = (ImageButton) addressBarSwitcher.findViewById(R.id.closeAddressBarBtn);

        addressEdit.setFocusable(true);
        addressEdit.setFocusableInTouchMode(true);
        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // If triggered by an enter key, this is the event; otherwise, this is null.
                try {
                    // Search, done and go actions, or an Enter key-down event, copy the text to
                    // the search bar and load it.
                    boolean pressedEnter = event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_GO
                            || pressedEnter) {
                        searchBar.setText(v.getText().toString());
                        loadAddressBarUrl();
                        return true;
                    } else {
                        return false;
                    }
                } finally {
                    addressBarSwitcher.setDisplayedChild(0);
                    KeyboardUtils.hideKeyboardForView(LocalWebViewActivity.this, addressEdit);
                }
            }
        });
        addressEdit.setBackKeyListener(new BackKeyDetectEditText.BackKeyListener() {
            @Override
            public void onBackKey() {
                addressBarSwitcher.setDisplayedChild(0);
                KeyboardUtils.hideKeyboardForView(LocalWebViewActivity.this, addressEdit);
            }
        });

        // The current address is copied in fully selected, and the keyboard opens 300 ms later if
        // the activity is still alive.
        addressEdit.setText(searchBar.getText().toString());
        addressEdit.setSelection(0, addressEdit.length());
        addressEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ActivityUtils.isActivityGone(LocalWebViewActivity.this)) {
                    return;
                }
                KeyboardUtils.showKeyboard(LocalWebViewActivity.this, addressEdit, true);
            }
        }, 300);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressBarSwitcher.setDisplayedChild(0);
                KeyboardUtils.hideKeyboardForView(LocalWebViewActivity.this, addressEdit);
            }
        });

    }

    /**
     * Shows nothing while finishing or while an error dialog is already on screen. The close
     * action does nothing itself; refresh, and the last runnable passed, clear errorDialog so a
     * later error can show again. With an empty URL, refresh reloads the active page.
     */
    private void showNetworkError(final String url) {
        if (isFinishing()) {
            return;
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }

        errorDialog = DialogUtils.showActionDialog(this, ""
                , getString(R.string.network_error)
                , getString(R.string.close)
                , new Runnable() {
                    @Override
                    public void run() {
                        // close
                    }

                }, getString(R.string.refresh), new Runnable() {

                    @Override
                    public void run() {
                        errorDialog = null;
                        if (StringUtils.isNotEmpty(url)) {
                            WebView wv = getActiveWebView();
                            if (wv != null) {
                                wv.loadUrl(url);
                            }
                        } else {
                            reloadPage();
                        }
                    }
                }
                , new Runnable() {
                    @Override
                    public void run() {
                        errorDialog = null;
                    }
                });
    }


    /**
     * Reads the asset script in 4096-byte chunks, appending each as UTF-8 text. On any error it
     * returns whatever was read, possibly "", and an empty script means long clicks inject
     * nothing.
     */
    private String readRightClickScript() {
        InputStream fis = null;
        StringBuilder scriptBuilder = new StringBuilder();
        byte[] buf = new byte[4096];
        try {
            fis = getAssets().open("webview/enable_right_click.js");
            int read;
            while ((read = fis.read(buf)) != -1) {
                scriptBuilder.append(new String(buf, 0, read, "UTF-8"));
            }
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
        return scriptBuilder.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Pull-to-refresh is enabled only while the main web view is scrolled to the very top
        // (scrollY 0).
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }
        };
        swipeRefresh.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onStop() {
        // The listener added in onStart is removed before the superclass stop, so each start
        // registers a fresh one.
        swipeRefresh.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onStop();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API level 26 every orientation request is ignored, including those from fullscreen
        // changes; on other levels an exception from the request is logged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        try {
            super.setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

}
