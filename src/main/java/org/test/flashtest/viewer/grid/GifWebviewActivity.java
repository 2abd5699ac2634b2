/*
 * Plays a GIF file by embedding it in an HTML page shown in a WebView. onCreate takes the path
 * from the intent or from saved state, closes the activity if no regular file is there, configures
 * the WebView and hands off to loadImage. loadImage reads only the image dimensions on a worker
 * thread and fits them to the window. It then puts the resulting img attributes into the
 * player.html asset through buildHtml and loads that page back on the UI thread. Once the page
 * reports full progress, a touch closes the activity, and onDestroy tears the WebView down.
 */
package org.test.flashtest.viewer.grid;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import app.imagebrowser.RectFitter;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AppLog;
import org.test.flashtest.util.FileIntentUtils;
import org.test.flashtest.util.SystemUtils;

/**
 * Activity to play gif image file using webview.
 * 
 */
public class GifWebviewActivity extends MyActivity {

  private String imagePath = "";
  private WebView webView;
  private boolean pageLoaded;
  private String htmlContent = "";
  private Animation fadeAnimation;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.grid_gif_preview);

    // The fields are reset explicitly so every creation starts with no path and with the page
    // marked as not yet loaded.
    imagePath = "";
    pageLoaded = false;
    Intent intent = getIntent();
    if (intent.hasExtra("extra_imgpath")) {
      imagePath = intent.getStringExtra("extra_imgpath");
    }

    if (savedInstanceState != null && savedInstanceState.containsKey("current_imgpath")) {
      imagePath = savedInstanceState.getString("current_imgpath");
    }

    if (TextUtils.isEmpty(imagePath)) {
      finish();
      return;
    }

    File file = new File(imagePath);
    if (!file.exists() || !file.isFile()) {
      finish();
      return;
    }

    findViewById(R.id.gif_webact_main);
    webView = (WebView) findViewById(R.id.webview);
    webView.setInitialScale(100);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setClickable(false);
    // The listener consumes every touch by returning true, so the WebView itself never receives
    // touch input. A press only closes the activity after pageLoaded is set, so a tap made while
    // the page is still loading is ignored.
    webView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        try {
          int action = event.getAction() & MotionEvent.ACTION_MASK;
          if (action == MotionEvent.ACTION_DOWN) {
            if (pageLoaded) {
              finish();
            }
          }
        } catch (Exception e) {
          AppLog.logThrowable(e);
        }
        return true;
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Progress reaches 100 when loading completes, and this is what enables tap-to-close.
        if (newProgress >= 100) {
          pageLoaded = true;
        }
      }
    });

    fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    // This 100 ms value overrides whatever duration the fade_in resource defines.
    fadeAnimation.setDuration(100);
    webView.startAnimation(fadeAnimation);
    loadImage(imagePath);
  }

  @Override
  protected void onDestroy() {
    releaseWebView();
    super.onDestroy();
  }

  private void loadImage(final String path) {
    // Bounds decoding and asset reading run off the UI thread, and the WebView is only touched
    // inside runOnUiThread.
    new Thread() {
      public void run() {
        // Only read the image size, fit it to the window and build the player page
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Rect iconRect = new Rect(0, 0, options.outWidth, options.outHeight);
        iconRect = RectFitter.fitToWindow(getWindow(), iconRect);

        // The file URL is HTML-escaped so that quotes or ampersands in the path cannot break out
        // of the src attribute value.
        String string = String.format("src=\"%s\" width=\"%d\" height=\"%d\"", TextUtils.htmlEncode("file://" + path), iconRect.width(), iconRect.height());

        htmlContent = buildHtml(string);
        runOnUiThread(new Runnable() {
          public void run() {
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
          }
        });
      }
    }.start();
  }

  private String buildHtml(String param) {
    BufferedReader reader = null;
    StringBuilder sb = new StringBuilder();
    try {
      reader = new BufferedReader(new InputStreamReader(getAssets().open("player.html")));
      String line = null;
      while ((line = reader.readLine()) != null) {
        sb.append(line).append('\n');
      }
    } catch (IOException e) {
      // A failed read of the template yields empty page content instead of propagating the error.
      return "";
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
      }
    }

    // Every %S marker in the template is replaced. quoteReplacement keeps any $ or \ in the path
    // from being read as group references by replaceAll.
    return sb.toString().replaceAll("%S", Matcher.quoteReplacement(param));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (outState != null && !TextUtils.isEmpty(imagePath)) {
      outState.putString("current_imgpath", imagePath);
    }
    super.onSaveInstanceState(outState);
  }

  public void releaseWebView() {
    try {
      // If onCreate returned before webView was assigned, the null reference throws here and the
      // exception is only logged.
      onPause();
      webView.stopLoading();
      webView.clearView();
      webView.freeMemory();
      webView.destroyDrawingCache();
      webView.destroy();
      SystemUtils.requestGarbageCollection();
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    FileIntentUtils.applyLanguage(this);
  }
}
