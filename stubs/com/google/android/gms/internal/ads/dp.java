// Stand-in for Google Mobile Ads' internal flag type (play-services-ads, not served by Maven
// Central): a flag with its default value.
package com.google.android.gms.internal.ads;

public final class dp<T> {
    public final T a;

    public dp(T defaultValue) {
        this.a = defaultValue;
    }
}
