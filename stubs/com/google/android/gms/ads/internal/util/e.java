// Stand-in for an obfuscated Google Mobile Ads utility class (play-services-ads, not served by
// Maven Central): its main-thread handler and a uri helper; resolves nothing.
package com.google.android.gms.ads.internal.util;

import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.internal.ads.zzflv;

public class e {
    public static final zzflv i = new zzflv(Looper.getMainLooper());

    public static Object l(Uri uri) {
        return null;
    }
}
