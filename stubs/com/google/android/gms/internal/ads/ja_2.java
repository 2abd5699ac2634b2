// Stand-in for Google Mobile Ads' internal disk cache (play-services-ads, not served by Maven
// Central).
package com.google.android.gms.internal.ads;

import java.io.File;

public class ja_2 {
    public ja_2(File directory, int maxSizeInBytes) {
    }
}
