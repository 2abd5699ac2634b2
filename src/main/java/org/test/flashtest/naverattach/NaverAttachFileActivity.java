/*
 * Lets the user send files shared into the app to a mobile webmail compose page shown in a
 * WebView. onCreate collects file URIs from the share intent, or from the static pendingShareFiles
 * list, into attachUris. It finishes at once if none are found; otherwise it configures the
 * WebView, loads the mail host and shows a guide dialog. The page client resets per-page script
 * state on each new URL, clicks the compose button once automatically, and reloads the new-mail
 * page at most once. The chrome client keeps the page's file chooser callback, and
 * deliverFilesToChooser answers it after a short delay with the collected URIs. The toolbar button
 * injects a script that clicks the page's attach button, at most once every two seconds.
 */
package org.test.flashtest.naverattach;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import media.UriUtils;
import app.share.CachedDrawableSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.RainbowProgresssBar;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.provider.FileManagerProvider;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.WebViewUtil;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.StringUtils;

/**
 * TargetApi only silences lint for newer calls; the code checks SDK_INT itself before using
 * Lollipop-only cookie, mixed-content and permission APIs.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NaverAttachFileActivity extends MyAppCompatActivity implements View.OnClickListener {
  private String tag = "NaverAttachFileActivity";

  private Toolbar toolbar;
  private SwipeRefreshLayout swipeLayout;

  private final String homeUrl = "https://m.mail.naver.com/mobile/new-mail/new";

  /**
   * Static so a caller can hand over File objects before starting this activity; it is read only
   * for ACTION_SEND_MULTIPLE, cleared right after reading, and cleared again in onDestroy.
   */
  public static ArrayList pendingShareFiles = new ArrayList();
  /**
   * Holds file-provider URIs built by loadIntentAttachments; onCreate continues only when it is
   * non-empty, so later delivery code always has something to send.
   */
  private ArrayList attachUris = new ArrayList();
  /**
   * runAttachScript does nothing while this is true; resetScriptState clears it on every new URL.
   */
  private AtomicBoolean scriptPending = new AtomicBoolean(false);
  /**
   * One-shot flag: cleared after the automatic compose click, or when the user presses back, so
   * later page loads do not click compose again.
   */
  private boolean autoWriteEnabled = true;
  private WebView webView;

  private ImageButton backButton;
  private ImageButton forwardButton;
  private ImageButton refreshButton;
  private Button goButton;
  private TextView urlBar;
  private RainbowProgresssBar progressBar;

  /**
   * Index of the next URI for singleFileCallback; reset to 0 each time a new URL finishes loading.
   */
  private int nextAttachIndex = 0;

  /**
   * Assigned in the finally block of onPageFinished, so during the comparison it holds the
   * previous URL and inside delayed runnables it holds the current one.
   */
  private String lastUrl;
  /**
   * Percent-decoded form of the last finished URL, used for the case-insensitive "movetowrite"
   * check; set to "" if decoding fails.
   */
  private String decodedUrl;

  /**
   * Chooser callback from onShowFileChooser; WebView expects one answer per chooser, so it is
   * nulled after use.
   */
  private ValueCallback filePathCallback;
  /**
   * When set, receives one URI per delivery instead of the whole array.
   */
  private ValueCallback singleFileCallback;
  /**
   * Created lazily and reused, so removeCallbacks can cancel an already-posted instance before
   * posting again.
   */
  private Runnable scriptTask;

  private ViewTreeObserver.OnScrollChangedListener scrollListener;
  /**
   * Hides the progress bar; created in setupViews, and page callbacks remove it before showing the
   * bar so a queued hide cannot hide a newer load.
   */
  private Runnable hideProgressTask;

  /**
   * Exposed to page script as "HtmlViewer"; page JavaScript can call showHTML with a title and
   * markup to dump them to a text file.
   */
  class HtmlViewerInterface {
    private Context context;

    HtmlViewerInterface(Context con) {
      this.context = con;
    }

    @JavascriptInterface
    public void showHTML(String titleStr, String html) {
      // Ignores calls unless the last finished page is HTTPS on the mail host, so other origins
      // cannot trigger file writes.
      if (!isMailPage(lastUrl)) {
        return;
      }
      AppLog.logDebug(tag, html);
      // Example: title "T" and html "<p>x</p>" give "**T**", a blank line, then "<p>x</p>".
      String str = "**" + titleStr + "**" + "\n\n" + html;
      saveDebugFile(str);
    }
  }

  private static boolean isMailPage(String url) {
    if (url == null) {
      return false;
    }
    Uri uri = Uri.parse(url);
    return "https".equalsIgnoreCase(uri.getScheme()) && "m.mail.naver.com".equalsIgnoreCase(uri.getHost());
  }

  /**
   * Builds a script that waits 1000 ms, scans every button element and clicks the first one whose
   * trimmed innerText equals either of the two label spellings; the break stops after one click.
   */
  private void clickAttachButton() {
    StringBuilder sb = new StringBuilder();
    sb.append("setTimeout( function() {").append("const buttons = document.querySelectorAll('button');").append("for (const button of buttons) {")
        .append("    const text = button.innerText.trim();").append("    if (text === '" + "파일 첨부" + "' || text === '" + "파일첨부" + "') {").append("        button.click();")
        .append("        break;").append("    }").append("}").append("}, 1000);");

    String jsText = sb.toString();
    // Guarded because this can run from a delayed runnable after onDestroy has nulled webView.
    if (webView != null) {
      WebViewUtil.evaluateScript(webView, jsText);
    }
  }

  /**
   * Clicks every element with class btn_write. There is no null check, so callers must only run it
   * while webView is alive.
   */
  private void clickWriteButton() {
    String jsText = "javascript: {var button = document.getElementsByClassName(\"btn_write\");for (var i=0;i<button.length; i++) {\n" + "    button[i].click();\n" + "};}";
    WebViewUtil.evaluateScript(webView, jsText);
  }

  /**
   * Does nothing when there are no URIs. Otherwise it waits 500 ms so the page's chooser call has
   * finished before the answer is sent.
   */
  private void scheduleFileDelivery() {
    if (attachUris.size() > 0) {
      webView.postDelayed(new Runnable() {
        public void run() {
          deliverFilesToChooser();
        }
      }, 500L);
    }
  }

  /**
   * Returns whether a history step was taken; onBackPressed leaves the activity only when this is
   * false.
   */
  private boolean goBackIfPossible() {
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return false;
  }

  private boolean goForwardIfPossible() {
    if (webView != null && webView.canGoForward()) {
      webView.goForward();
      return true;
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    // Stops the automatic compose click so that going back through history does not send the user
    // forward into compose again.
    autoWriteEnabled = false;
    if (!goBackIfPossible()) {
      // Cookies are flushed before leaving so the login session survives the next launch.
      WebViewUtil.flushCookies();
      super.onBackPressed();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.browser_back:
        goBackIfPossible();
        break;
      case R.id.browser_forward:
        goForwardIfPossible();
        break;
      case R.id.browser_refresh:
        reloadWebView();
        break;
      case R.id.scriptBtn:
        runAttachScript();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.naver_attach_file_activity);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
    backButton = (ImageButton) findViewById(R.id.browser_back);
    forwardButton = (ImageButton) findViewById(R.id.browser_forward);
    refreshButton = (ImageButton) findViewById(R.id.browser_refresh);
    urlBar = (TextView) findViewById(R.id.browser_searchbar);
    progressBar = (RainbowProgresssBar) findViewById(R.id.loadingPB);
    webView = (WebView) findViewById(R.id.webView);

    goButton = (Button) findViewById(R.id.scriptBtn);
    // On API 21 and later the script button gets 5 dp margins and a rounded material background.
    if (Build.VERSION.SDK_INT >= 21) {
      int mapping = (int) DensityUtil.dpToPx(5f);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) goButton.getLayoutParams();
      lp.setMargins(mapping, mapping, mapping, mapping);
      goButton.setLayoutParams(lp);
      goButton.setBackgroundResource(R.drawable.round_button_material_back_for_black_theme);
    }

    goButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    forwardButton.setOnClickListener(this);
    refreshButton.setOnClickListener(this);

    setSupportActionBar(toolbar);

    // Must run before setupViews and loadMailPage; with no usable file the activity closes and the
    // return skips all WebView setup.
    if (!loadIntentAttachments()) {
      finish();
      return;
    }

    setupViews();
    loadMailPage();

    showGuideDialog();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.naver_attach_menu, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // Clears the static hand-off list so a later multi-share launch does not reuse stale files.
    pendingShareFiles.clear();
    WebViewUtil.flushCookies();
    if (webView != null) {
      // Nulled after destruction so the null checks in delayed runnables see the WebView as gone.
      WebViewUtil.destroyWebView(webView);
      webView = null;
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.menu_top:
        webView.scrollTo(0, 0);
        return true;
      case R.id.menu_bottom:
        // pageDown(true) jumps straight to the bottom of the page.
        webView.pageDown(true);
        return true;
      case R.id.menu_close:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Before Lollipop, cookies persist through CookieSyncManager; sync stops here and restarts in
    // onResume.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().stopSync();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem topItem = menu.findItem(R.id.menu_top);
    MenuItem bottomItem = menu.findItem(R.id.menu_bottom);
    MenuItem closeItem = menu.findItem(R.id.menu_close);
    if (topItem != null) {
      // The span covers index 0, the first of two leading spaces, so the icon replaces that space;
      // the second space separates it from the label. For example, "  Top" becomes icon, space,
      // "Top".
      CachedDrawableSpan spanImg = new CachedDrawableSpan(this, R.drawable.ic_format_vertical_align_top_black_36);
      SpannableStringBuilder ssb = new SpannableStringBuilder("  " + "Top");
      ssb.setSpan(spanImg, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      topItem.setTitle(ssb);
    }
    if (bottomItem != null) {
      CachedDrawableSpan spanImg = new CachedDrawableSpan(this, R.drawable.ic_format_vertical_align_bottom_black_36);
      SpannableStringBuilder ssb = new SpannableStringBuilder("  " + "Bottom");
      ssb.setSpan(spanImg, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      bottomItem.setTitle(ssb);
    }
    if (closeItem != null) {
      CachedDrawableSpan spanImg = new CachedDrawableSpan(this, R.drawable.ic_close_black_36);
      String label = getString(R.string.close_btn);
      SpannableStringBuilder ssb = new SpannableStringBuilder("  " + label);
      ssb.setSpan(spanImg, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      closeItem.setTitle(ssb);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      CookieSyncManager.getInstance().startSync();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Pull-to-refresh is enabled only while the WebView is scrolled to the very top, so drag
    // gestures inside the page do not reload it.
    scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
      @Override
      public void onScrollChanged() {
        if (webView.getScrollY() == 0) {
          swipeLayout.setEnabled(true);
        } else {
          swipeLayout.setEnabled(false);
        }
      }
    };
    swipeLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
  }

  @Override
  protected void onStop() {
    // Paired with the registration in onStart, so only one listener is attached at a time.
    swipeLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    super.onStop();
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  private  void reloadWebView() {
    if (webView != null) {
      // A load still in progress (progress below 100) is stopped before reloading.
      if (webView.getProgress() != 100) {
        webView.stopLoading();
      }
      reloadView(webView);
    }
  }

  private void reloadView(WebView webView) {
    webView.reload();
  }

  /**
   * Called whenever a URL that differs from the last one finishes loading.
   */
  private void resetScriptState() {
    scriptPending.set(false);
    nextAttachIndex = 0;
  }

  /**
   * Loads the mail root with extra request headers, including a desktop User-Agent string; these
   * headers apply to this request.
   */
  private void loadMailPage() {
    Map<String, String> extraHeaders = new HashMap<>();
    extraHeaders.put("Referer", "http://static.nid.naver.com/login.nhn?svc=wme&amp;url=http%3A%2F%2Fwww.naver.com&amp;t=20120425");
    extraHeaders.put("ContentType", "header_ConType = \"application/x-www-form-urlencoded\";");
    extraHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64; rv:48.0) Gecko/20100101 Firefox/48.0");
    webView.loadUrl("https://m.mail.naver.com", extraHeaders);
  }

  /**
   * Time in epoch milliseconds of the last accepted runAttachScript call.
   */
  private long lastScriptTime = 0L;
  private void runAttachScript() {
    if (scriptPending.get()) {
      return;
    }

    // Throttle example: after a run at t=10000, a tap at 11500 (diff 1500) is ignored, and a tap
    // at 12100 runs.
    long diff = (System.currentTimeMillis() - lastScriptTime);
    if (diff < 2000L) {
      return;
    }

    lastScriptTime = System.currentTimeMillis();
    clickAttachButton();
  }

  WebViewClient pageClient = new WebViewClient() {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);

      // The bar is restarted only when not already visible, so redirects do not restart the
      // animation; the pending hide from an earlier finish is cancelled first.
      if ((progressBar.getVisibility() != View.VISIBLE)) {
        progressBar.removeCallbacks(hideProgressTask);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.startAnimation();
      }

      if (url != null) {
        urlBar.setText(url);
      }

      // Cookies are flushed on every page start to keep the session persisted.
      WebViewUtil.flushCookies();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      AppLog.logDebug(tag, url);

      // Hide progressbar
      if ((progressBar.getVisibility() != View.GONE)) {
        // Remove-then-post means that when several pages finish quickly, only the last finish's
        // hide runs, one second later.
        progressBar.removeCallbacks(hideProgressTask);
        progressBar.postDelayed(hideProgressTask, 1000L);
      }

      if (url != null) {
        urlBar.setText(url);
      }

      try{
        decodedUrl = URLDecoder.decode(url, "UTF-8");
        AppLog.logDebug(tag, decodedUrl);
      } catch (UnsupportedEncodingException ex) {
        AppLog.logThrowable(ex);
        decodedUrl = "";
      }

      try {
        // A reload of the same URL does not reset script state or retrigger the automatic compose
        // click.
        if (!url.equals(lastUrl)) {
          resetScriptState();

          if (autoWriteEnabled) {
            // Prefix match, so any path on the mail host qualifies.
            if (url.startsWith("https://m.mail.naver.com")) {
              webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                  // The runnable fires 500 ms later, after the activity may have been closed.
                  if (ActivityUtils.isActivityGone(NaverAttachFileActivity.this)) {
                    return;
                  }
                  // Switch to write mode unless the page is already heading there
                  if (StringUtils.isNotEmpty(lastUrl) && lastUrl.startsWith("https://m.mail.naver.com")
                      && (!StringUtils.isNotEmpty(decodedUrl) || !decodedUrl.toLowerCase().contains("movetowrite"))) {
                    autoWriteEnabled = false;
                    clickWriteButton();
                  }
                }
              }, 500L);
            }
          }
        }

        // The new-mail page triggers one reload 300 ms later; reloadPending is set true and never
        // cleared, so this happens at most once per activity.
        if (url.contains("https://m.mail.naver.com/mobile/new-mail/new") && !reloadPending) {
          if (scriptTask == null) {
            scriptTask = () -> retryReload();
          }
          // Cancelling before reposting collapses repeated finishes into a single delayed reload.
          webView.removeCallbacks(scriptTask);
          webView.postDelayed(scriptTask, 300L);
        }
      } finally {
        // Updated even if the body throws, so the next comparison still sees this URL.
        lastUrl = url;
      }
    }

    private void retryReload() {
        // Skips the reload if the activity is finishing or destroyed when the delay ends.
        if (ActivityUtils.isActivityAlive(NaverAttachFileActivity.this)) {
            reloadPending = true;
            webView.reload();
        }
    }
  };

  private void setupViews() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    float density = metrics.density;
    // 150 dp in pixels; for example, density 2.0 gives a 300 px pull distance.
    int distance = (int) (density * 150f);
    swipeLayout.setDistanceToTriggerSync(distance);
    swipeLayout.setClipChildren(false);
    swipeLayout.setClipToPadding(false);

    swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // The swipe spinner is hidden at once; the rainbow progress bar shows the reload instead.
        swipeLayout.setRefreshing(false);
        reloadWebView();
      }
    });

    hideProgressTask = new Runnable() {
      @Override
      public void run() {
        if (progressBar.getVisibility() != View.GONE) {
          progressBar.setVisibility(View.GONE);
          progressBar.stopAnimation();
        }
      }
    };

    configureWebView(webView);
  }

  /**
   * Writes the text to the external storage root as config_<millis>.txt using the platform default
   * charset; IO errors are logged, not thrown.
   */
  private void saveDebugFile(String str) {
    File sdCard = Environment.getExternalStorageDirectory();
    String fileName = "config_" + System.currentTimeMillis() + "."+"txt";
    File file = new File(sdCard, fileName);
    try (FileOutputStream fos = new FileOutputStream(file);
         OutputStreamWriter osw = new OutputStreamWriter(fos)) {
      osw.append(str);
      osw.close();
      fos.flush();
      fos.close();
    } catch (IOException ex) {
      AppLog.logError("Exception", "File write failed: " + ex.toString());
    }
  }

  /**
   * Image getter for Html.fromHtml: the three known names map to drawables bounded at half their
   * intrinsic size (a 96x96 icon becomes 48x48). Any other name returns an empty drawable with
   * zero bounds.
   */
  private Drawable getIconDrawable(String source) {
    LevelListDrawable d = new LevelListDrawable();
    if ("naver_write".equals(source)) {
      Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.naver_write, null);
      d.addLevel(0, 0, icon);
      d.setBounds(0, 0, icon.getIntrinsicWidth()/2, icon.getIntrinsicHeight()/2);
    } else if ("naver_attach".equals(source)) {
      Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.naver_attach, null);
      d.addLevel(0, 0, icon);
      d.setBounds(0, 0, icon.getIntrinsicWidth()/2, icon.getIntrinsicHeight()/2);
    } else if ("naver_attach_clip".equals(source)) {
      Drawable icon = ResourcesCompat.getDrawable(getResources(), R.drawable.naver_attach_clip, null);
      d.addLevel(0, 0, icon);
      d.setBounds(0, 0, icon.getIntrinsicWidth()/2, icon.getIntrinsicHeight()/2);
    }
    return d;
  }

  WebChromeClient chromeClient = new WebChromeClient() {

    @Override
    public void onReceivedTitle(WebView view, String title) {
      super.onReceivedTitle(view, title);
      boolean isTitles = StringUtils.isNotEmpty(title);
    }

    @Override
    public void onCloseWindow(WebView view) {
      super.onCloseWindow(view);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      return super.onJsAlert(view, url, message, result);
    }

    // Grants every requested resource only to an HTTPS origin on the mail host and denies all
    // others; below Lollipop nothing is granted or denied.
    @Override
    public void onPermissionRequest(PermissionRequest request) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        Uri origin = request.getOrigin();
        if (origin != null && isMailPage(origin.toString())) {
          request.grant(request.getResources());
        } else {
          request.deny();
        }
      }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
      AppLog.logDebug(tag, "openFileChooser");
      NaverAttachFileActivity.this.filePathCallback = filePathCallback;
      scheduleFileDelivery();
      return true;
    }
  };

  private void showGuideDialog() {
    // The two %s placeholders become image sources named "naver_write" and "naver_attach_clip",
    // which the getIconDrawable lambda turns into inline icons within the step list.
    CharSequence text = TextUtils.concat(Html.fromHtml(String.format("1) 로그인 합니다.<p></p>" + "2) 글쓰기 모드로<img src=\"%s\" width=240 height=45> 이동합니다.<p></p>" + "3) (화면하단) '파일 업로드' 버튼을 클릭<p></p>" + "4) (상단우측) '파일첨부' 아이콘을<img src=\"%s\" width=100 height=100> 클릭<p></p>" + "파일 업로드가 시작됩니다.<p></p>" + "(# 간혹 실패시, 처음부터 재시도 하면 정상 작동 합니다.)", "naver_write", "naver_attach_clip"), source -> getIconDrawable(source), null));

    AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
    builder.setMessage(text);
    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    Dialog dlg = builder.show();
    // The dialog can be closed only with the OK button, not by tapping outside it.
    dlg.setCanceledOnTouchOutside(false);
    
    TextView tv = (TextView) dlg.findViewById(android.R.id.message);
    if (tv != null) {
      tv.setText(tv.getText());
    }
  }

  /**
   * Attaches both clients and enables cookies, JavaScript, DOM storage and zoom. On Lollipop and
   * later it also allows mixed content and third-party cookies; before Lollipop it creates the
   * CookieSyncManager that onPause and onResume use.
   */
  private void configureWebView(WebView webView) {
    webView.setWebViewClient(pageClient);
    webView.setWebChromeClient(chromeClient);

    CookieManager cookieManager = CookieManager.getInstance();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)  {
      CookieSyncManager.createInstance(this);
    } else {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
      cookieManager.setAcceptCookie(true);
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
    cookieManager.setAcceptCookie(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSaveFormData(true);
    webView.getSettings().setSavePassword(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportMultipleWindows(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    webView.getSettings().setTextZoom(100);

    // The page sees this object as window.HtmlViewer.
    webView.addJavascriptInterface(new HtmlViewerInterface(this), "HtmlViewer");
    // Remote WebView debugging is turned on only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
  }

  /**
   * Every accepted file becomes FileManagerProvider.BASE_URI followed by its path. It returns true
   * only when at least one existing file was found, and it always starts from an empty list.
   */
  private boolean loadIntentAttachments() {
    attachUris.clear();

    Intent intent = getIntent();
    if (intent == null) {
      return false;
    }

    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      // For a multiple share, the static list is preferred; only when it is empty are the intent's
      // EXTRA_STREAM URIs resolved to paths.
      if (pendingShareFiles.size() > 0) {
        for (Iterator it = pendingShareFiles.iterator(); it.hasNext(); ) {
          File file = (File) it.next();
          // Files that no longer exist are skipped silently.
          if (file.exists()) {
            Uri fileUri = Uri.parse(FileManagerProvider.BASE_URI + file);
            attachUris.add(fileUri);
          }
        }
        pendingShareFiles.clear();
      } else {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if ((uris != null) && (uris.size() > 0)) {
          for (int i = 0; i < uris.size(); i++) {
            Uri sharedUri = uris.get(i);

            String realFile = null;
            try {
              // A resolution failure is logged and treated as no path, so that URI is skipped
              // rather than aborting the share.
              realFile = UriUtils.getRealPath(this, sharedUri);
            } catch (Exception ex) {
              AppLog.logThrowable(ex);
            }

            if (StringUtils.isNotEmpty(realFile)) {
              File file = new File(realFile);
              if (file.exists()) {
                Uri fileUri = Uri.parse(FileManagerProvider.BASE_URI + file);
                attachUris.add(fileUri);
              }
            }
          }
        }
      }
    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
      // A single share resolves the one EXTRA_STREAM URI the same way; a null extra yields no
      // attachments.
      Uri sharedUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (sharedUri != null) {
        String realFile = null;
        try {
          realFile = UriUtils.getRealPath(this, sharedUri);
        } catch (Exception ex) {
          AppLog.logThrowable(ex);
        }

        if (StringUtils.isNotEmpty(realFile)) {
          File file = new File(realFile);
          if (file.exists()) {
            Uri fileUri = Uri.parse(FileManagerProvider.BASE_URI + file);
            attachUris.add(fileUri);
          }
        }
      }
    }

    return attachUris.size() > 0;
  }

  /**
   * Set by retryReload and never cleared, which limits the new-mail reload to once.
   */
  private boolean reloadPending;

  /**
   * The multi-file callback receives every URI at once, in intent order. Otherwise the single
   * callback receives attachUris[nextAttachIndex], and the attach button is clicked again if more
   * URIs remain. Example: three URIs with index 0 deliver the first, and iter=2 exceeds 0, so the
   * chooser reopens.
   */
  private void deliverFilesToChooser() {
    if (filePathCallback != null) {
      Uri[] uris = new Uri[attachUris.size()];
      uris = (Uri[]) attachUris.toArray(uris);
      filePathCallback.onReceiveValue(uris);
      // Each chooser callback is answered only once, then dropped.
      filePathCallback = null;
      return;
    }

    if (singleFileCallback != null) {
      if (attachUris.size() > nextAttachIndex) {
        Uri uri = (Uri) attachUris.get(nextAttachIndex);
        singleFileCallback.onReceiveValue(uri);
        singleFileCallback = null;

        int iter = (attachUris.size() - 1);
        if (iter > nextAttachIndex) {
          clickAttachButton();
        }
      }
    }
  }
}
