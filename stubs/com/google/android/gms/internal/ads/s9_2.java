// Stand-in for Google Mobile Ads' internal request queue (play-services-ads, not served by Maven
// Central): starting it does nothing.
package com.google.android.gms.internal.ads;

public class s9_2 {
    public s9_2(ja_2 cache, ba_2 network, int threadPoolSize) {
    }

    public void d() {
    }
}
