// Stand-in for Google Mobile Ads' internal listenable future (play-services-ads, not served by
// Maven Central): a plain FutureTask.
package com.google.android.gms.internal.ads;

import java.util.concurrent.FutureTask;

public class ww2<V> extends FutureTask<V> {
    public ww2(Runnable runnable, V result) {
        super(runnable, result);
    }
}
