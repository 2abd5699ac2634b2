// Stand-in for Google Mobile Ads' internal Play services asset network (play-services-ads, not
// served by Maven Central): returns no response.
package com.google.android.gms.internal.ads;

import android.content.Context;

public class yu {
    public yu(Context context) {
    }

    public o9_2 a(r9_2<?> request) {
        return null;
    }
}
