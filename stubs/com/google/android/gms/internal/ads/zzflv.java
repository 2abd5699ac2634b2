// Stand-in for Google Mobile Ads' internal handler class (play-services-ads, not served by Maven
// Central): a plain Handler.
package com.google.android.gms.internal.ads;

import android.os.Handler;
import android.os.Looper;

public class zzflv extends Handler {
    public zzflv(Looper looper) {
        super(looper);
    }
}
