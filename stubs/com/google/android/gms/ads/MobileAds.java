// Stand-in for Google Mobile Ads (play-services-ads, not served by Maven Central): the app starts
// the SDK here; the stand-in loads no ads and does nothing else.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
