/*
 * Applies storage, zoom and content-access settings to the given WebSettings when called, and
 * returns TRUE once all of them are set.
 */
package ads.loader;

import android.content.Context;
import android.webkit.WebSettings;

import ads.client.FlagRegistry;

import com.google.android.gms.ads.internal.util.e;
import com.google.android.gms.internal.ads.dp;
import com.google.android.gms.internal.ads.lp;
import com.google.android.gms.internal.ads.zzflv;

import java.util.concurrent.Callable;

public final class WebSettingsConfigurer implements Callable<Boolean> {
  public final Context context;
  public final WebSettings settings;

  public WebSettingsConfigurer(WebSettings settings, Context context) {
    this.settings = settings;
    this.context = context;
  }

  @Override
  public final Boolean call() {
    WebSettings webSettings = this.settings;
    Context context = this.context;
    zzflv handler = e.i;
    webSettings.setDatabasePath(context.getDatabasePath("com.google.android.gms.ads.db").getAbsolutePath());
    this.settings.setDatabaseEnabled(true);
    this.settings.setDomStorageEnabled(true);
    // Built-in zoom stays on while its on-screen buttons are hidden, so pinch zoom works without
    // the overlay controls.
    this.settings.setDisplayZoomControls(false);
    this.settings.setBuiltInZoomControls(true);
    this.settings.setSupportZoom(true);
    dp<Boolean> textZoomDisabled = lp.H0;
    // Text zoom is pinned at 100 percent only when the lp.H0 flag is true; otherwise the WebView
    // keeps its current text zoom.
    if (FlagRegistry.getInstance().getValue(textZoomDisabled).booleanValue()) {
      this.settings.setTextZoom(100);
    }
    this.settings.setAllowContentAccess(false);
    return Boolean.TRUE;
  }
}
