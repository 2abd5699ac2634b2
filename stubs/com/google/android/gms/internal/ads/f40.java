// Stand-in for Google Mobile Ads' internal background executor (play-services-ads, not served by
// Maven Central): runs a submitted task on its own thread.
package com.google.android.gms.internal.ads;

public final class f40 {
    public static final f40 a = new f40();

    public ww2<?> F(Runnable runnable) {
        ww2<Object> task = new ww2<>(runnable, null);
        new Thread(task).start();
        return task;
    }
}
