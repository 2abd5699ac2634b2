/*
 * Callable wrapping one Uri: call() returns whatever e.l gives for it, typed as Object, so it can
 * go to any executor that takes Callables.
 */
package ads.loader;

import android.net.Uri;

import ads.runtime.AdRuntime;

import com.google.android.gms.ads.internal.util.e;
import com.google.android.gms.internal.ads.zzflv;

import java.util.concurrent.Callable;

public final class UriResolveTask implements Callable<Object> {
  public final Uri uri;

  public UriResolveTask(Uri uri) {
    this.uri = uri;
  }

  @Override
  public final Object call() {
    zzflv handler = e.i;
    AdRuntime.getUtilities();
    return e.l(this.uri);
  }
}
