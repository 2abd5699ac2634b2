// Stand-in for Google Mobile Ads' internal network (play-services-ads, not served by Maven
// Central): performs no request.
package com.google.android.gms.internal.ads;

public class ba_2 {
    public ba_2(aa_2 httpStack) {
    }

    public o9_2 a(r9_2<?> request) throws zzalr {
        return null;
    }
}
