/*
 * Builds a request queue whose network can serve some requests from another source before using
 * the base stack. createRequestQueue wires a new instance over an na_2 stack and a disk cache.
 * a(...) offers a request to yu only when three checks pass: its a() is 0, its n() path fully
 * matches the flag regex, and n30.u passes. A null reply from yu falls through to super.a.
 */
package ads.loader;

import android.content.Context;

import ads.client.ClientRegistry;
import ads.client.FlagRegistry;

import com.google.android.gms.internal.ads.aa_2;
import com.google.android.gms.internal.ads.ba_2;
import com.google.android.gms.internal.ads.dp;
import com.google.android.gms.internal.ads.ja_2;
import com.google.android.gms.internal.ads.lp;
import com.google.android.gms.internal.ads.n30;
import com.google.android.gms.internal.ads.na_2;
import com.google.android.gms.internal.ads.o9_2;
import com.google.android.gms.internal.ads.r9_2;
import com.google.android.gms.internal.ads.s9_2;
import com.google.android.gms.internal.ads.yu;
import com.google.android.gms.internal.ads.zzalr;

import java.io.File;
import java.util.regex.Pattern;

public final class AssetAwareNetwork extends ba_2 {
  private final Context context;

  private AssetAwareNetwork(Context context, aa_2 baseHttpStack) {
    super(baseHttpStack);
    this.context = context;
  }

  public static s9_2 createRequestQueue(Context context) {
    AssetAwareNetwork network = new AssetAwareNetwork(context, new na_2());
    // The cache sits in the app cache directory under admob_volley, and the size given below is 20
    // * 1024 * 1024 = 20,971,520 bytes.
    File cacheDir = new File(context.getCacheDir(), "admob_volley");
    s9_2 queue =
        new s9_2(
            new ja_2(cacheDir, 20 * 1024 * 1024),
            network,
            4);
    // d() runs before the return, so callers get the queue only after that call.
    queue.d();
    return queue;
  }

  @Override
  public final o9_2 a(r9_2<?> request) throws zzalr {
    if (request.a() == 0) {
      String path = request.n();
      dp<String> assetPathRegex = lp.h4;
      // Pattern.matches needs the whole path to fit the flag's regex, not just a substring, and it
      // compiles the regex again on every request.
      if (Pattern.matches(FlagRegistry.getInstance().getValue(assetPathRegex), path)) {
        ClientRegistry.getInstance();
        if (n30.u(context, 13400000)) {
          o9_2 response = new yu(context).a(request);
          if (response != null) {
            AdLog.debug("Got gmscore asset response: ".concat(String.valueOf(request.n())));
            return response;
          }
          AdLog.debug("Failed to get gmscore asset response: ".concat(String.valueOf(request.n())));
        }
      }
    }
    return super.a(request);
  }
}
