// Stand-in for Google Mobile Ads' internal flag list (play-services-ads, not served by Maven
// Central): the two flags the app reads, at their off defaults.
package com.google.android.gms.internal.ads;

public final class lp {
    public static final dp<Boolean> H0 = new dp<>(Boolean.FALSE);
    public static final dp<String> h4 = new dp<>("");
}
