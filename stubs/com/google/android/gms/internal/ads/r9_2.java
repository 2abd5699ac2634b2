// Stand-in for Google Mobile Ads' internal network request (play-services-ads, not served by Maven
// Central): its method and url.
package com.google.android.gms.internal.ads;

public abstract class r9_2<T> {
    public abstract int a();

    public abstract String n();
}
