// Stand-in for Google Mobile Ads' internal Play services check (play-services-ads, not served by
// Maven Central): Play services are never available here.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class n30 {
    public static boolean u(Context context, int minVersion) {
        return false;
    }
}
